/*
 * An ImageView that draws a looping progress logo centred in its padded area. The constructor
 * reads styled attributes: either a sprite sheet with frame size and count, or a base bitmap with
 * up to four layer bitmaps for procedural mode, plus frame time and autoplay. onSizeChanged sizes
 * the frame for the scale type and builds the IndeterminateLogo. draw() advances and paints the
 * logo each frame and invalidates again while playing, so onSizeChanged has to run before the
 * first draw.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DTIndeterminateView extends ImageView {
    IndeterminateLogo logo;

    float frameDelta;
    
    public DTIndeterminateView(Context context) {
        super(context);
    }

    public DTIndeterminateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    Drawable spriteSheet;
    Bitmap[] layerBitmaps = new Bitmap[4];
    Bitmap baseBitmap;
    int frameWidth;
    int frameHeight;
    int frameCount;
    int frameTime = -1;
    boolean autoPlay = false;
    boolean playing = false;
    boolean procedural = false;
    ScaleType scaleType = ScaleType.FIT_XY;
    double lastFrameTime = 0;

    /**
     * Decodes the layer and base bitmaps as 32-bit ARGB so their alpha channel is kept.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    public DTIndeterminateView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs);

        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.DTIndeterminateLogo, defStyle, 0);

        // A sprite sheet that does not fit in memory is skipped, leaving spriteSheet null instead
        // of failing construction.
        if (null == this.spriteSheet) {
            try {
                int spriteId = a.getResourceId(StyleableIds.DTIndeterminateLogo_spriteSheet, -1);
                if (spriteId != -1) {
                    Bitmap spriteBitmap = BitmapFactory.decodeResource(getResources(), spriteId);
                    spriteSheet = new BitmapDrawable(getResources(), spriteBitmap);
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }

        // -1 marks an absent attribute; the matching bitmap slot then stays null.
        int layer1Id = a.getResourceId(StyleableIds.DTIndeterminateLogo_prog_layer_1, -1);
        int layer2Id = a.getResourceId(StyleableIds.DTIndeterminateLogo_prog_layer_2, -1);
        int layer3Id = a.getResourceId(StyleableIds.DTIndeterminateLogo_prog_layer_3, -1);
        int layer4Id = a.getResourceId(StyleableIds.DTIndeterminateLogo_prog_layer_4, -1);
        int baseId = a.getResourceId(StyleableIds.DTIndeterminateLogo_prog_base, -1);


        if (layer1Id != -1) {
            layerBitmaps[0] = BitmapFactory.decodeResource(getResources(), layer1Id, decodeOptions);
        }
        if (layer2Id != -1) {
            layerBitmaps[1] =  BitmapFactory.decodeResource(getResources(), layer2Id, decodeOptions);
        }
        if (layer3Id != -1) {
            layerBitmaps[2] = BitmapFactory.decodeResource(getResources(), layer3Id, decodeOptions);
        }
        if (layer4Id != -1) {
            layerBitmaps[3]= BitmapFactory.decodeResource(getResources(), layer4Id, decodeOptions);
        }
        if (baseId != -1) {
            baseBitmap = BitmapFactory.decodeResource(getResources(), baseId, decodeOptions);
        }

        // Frame width and height default to -1, which onSizeChanged replaces with the base
        // bitmap's size. frameCount defaults to 1, and a frameTime of -1 means setFrameTime is
        // never called.
        frameWidth = a.getInteger(StyleableIds.DTIndeterminateLogo_frameW, -1);
        frameHeight = a.getInteger(StyleableIds.DTIndeterminateLogo_frameH, -1);
        frameCount = a.getInteger(StyleableIds.DTIndeterminateLogo_frameCount, 1);
        frameTime = a.getInteger(StyleableIds.DTIndeterminateLogo_frameTime, -1);
        autoPlay = a.getBoolean(StyleableIds.DTIndeterminateLogo_autoPlay, false);

        if (autoPlay) {
            playing = true;
        }
        procedural = a.getBoolean(StyleableIds.DTIndeterminateLogo_procedural, false);

        // Playing starts after construction only when autoPlay is set.
        if (autoPlay) {
            startAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int finalW = w - getPaddingLeft() - getPaddingRight();
        int finalH = h - getPaddingTop() - getPaddingBottom();
        // Procedural mode, or a missing frame size, takes the frame size from baseBitmap, which
        // must then have been decoded.
        if (procedural || (frameWidth < 0) || (frameHeight < 0)) {
            frameWidth = baseBitmap.getWidth();
            frameHeight = baseBitmap.getHeight();
        }

        ScaleType scaleType = getScaleType();

        // FIT_XY keeps the full padded size. Example for a 50x50 frame in a 200x100 area:
        // CENTER_INSIDE scales by min(1, 4, 2) = 1 and stays 50x50, FIT_CENTER scales by
        // 1/max(0.25, 0.5) = 2 to give 100x100, and CENTER_CROP uses the frame size unscaled.
        if (scaleType != ScaleType.FIT_XY) {
            if (scaleType == ScaleType.CENTER_INSIDE) {
                float scaleXY = Math.min(1f, Math.min(finalW / (float)frameWidth,finalH / (float)frameHeight));
                finalW = (int) (frameWidth * scaleXY);
                finalH = (int) (frameHeight * scaleXY);
            } else if (scaleType == ScaleType.FIT_CENTER){
                float scaleXY = 1f / Math.max(frameWidth / (float)finalW,frameHeight / (float)finalH);
                finalW = (int) (frameWidth * scaleXY);
                finalH = (int) (frameHeight * scaleXY);
            } else if (scaleType == ScaleType.CENTER_CROP) {
                finalW = frameWidth;
                finalH = frameHeight;
            }
        }

        // A new logo is built on every size change, using the sizes just computed.
        logo = createSpriteDrawer(procedural, finalW, finalH);
        if (frameTime > 0) {
            logo.setFrameTime(frameTime);
        }
    }

    /**
     * Non-procedural logos cut their frames from the sprite sheet; procedural ones combine the
     * base bitmap with the layer array.
     */
    private IndeterminateLogo createSpriteDrawer(boolean isProcedural, int finalW, int finalH) {
        IndeterminateLogo gd;
        if (!isProcedural) {
            gd = new IndeterminateLogo(finalW,
                    finalH,
                    spriteSheet,
                    frameCount,
                    frameWidth, frameHeight);
        }
        else {
            gd = new IndeterminateLogo(finalW, finalH, baseBitmap, layerBitmaps, frameCount);
        }
        return gd;
    }

    /**
     * Invalidating starts the draw loop, which keeps itself going while playing is true;
     * stopAnimation only makes the next draw the last one.
     */
    public void startAnimation() {
        playing = true;
        invalidate();
    }

    public void stopAnimation() {
        playing = false;
    }

    public boolean isAnimating() {
        return playing;
    }

    @Override
    public void draw(Canvas canvas) {
        // The delta is capped at 100 ms; because lastFrameTime starts at 0, the first frame gets
        // exactly 100.
        frameDelta = Math.min(100, (float)(System.currentTimeMillis() - lastFrameTime));
        lastFrameTime = System.currentTimeMillis();
        
        logo.update(frameDelta);

        canvas.save();
        // Moves the origin to the centre of the padded area, so the logo draws around (0, 0).
        // Example: width 120 with 10 px padding on each side puts x at 10 + 50 = 60.
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);

        if (logo != null) {
            logo.draw(canvas);
        }

        canvas.restore();

        if (playing) {
            invalidate();
        }
    }

}
