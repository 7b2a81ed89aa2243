/*
 * Draws one line of text centered in its bounds, in a color picked from a ColorStateList for the
 * current state. setText stores the text and measures it into textBounds, which draw uses to
 * center the glyphs vertically. onStateChange swaps textColor when the list maps the new state to
 * a different color. getOpacity combines the paint alpha with the alpha byte of that color.
 */
package com.valreVel.graphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class TextDrawable extends Drawable {
    public Paint paint;
    public ColorStateList textColors;
    public int textColor;
    public float offsetY;
    public Rect textBounds;
    public CharSequence text;

    public TextDrawable(Context context, int textSize, int textColorId) {
        super();
        textColors = null;
        textBounds = new Rect();
        textColor = Color.WHITE;
        text = "";
        offsetY = 0;

        Resources res = context.getResources();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        // textSize is a dimension resource id, resolved here to whole pixels.
        paint.setTextSize(res.getDimensionPixelSize(textSize));
        
        // This is half a density-independent pixel converted to pixels and added to the baseline
        // in draw, so at density 2 it is 1.0.
        offsetY = TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP,
        		0.5f,
        		res.getDisplayMetrics());             

        textColors = ContextCompat.getColorStateList(context, textColorId);
        textColor = textColors.getColorForState(getState(), Color.WHITE);
    }

    public void setText(CharSequence newText) {
        if (newText == null) {
            newText = "";
        }

        // Equal text skips remeasuring and redrawing, and because text starts as "", textBounds
        // stays empty until non-empty text is set.
        if (!newText.equals(text)) {
            text = newText;
            measure();
            invalidateSelf();
        }
    }

    public final void measure() {
        paint.getTextBounds(text.toString(), 0, text.length(), textBounds);
    }
    
    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        paint.setColor(textColor);
        // Glyph bounds are relative to the baseline and mostly negative: a top of -20 and a bottom
        // of 4 give an exactCenterY of -8, which puts the baseline 8px below the center plus
        // offsetY.
        canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY() + offsetY - textBounds.exactCenterY(), paint);
    }

     @Override
     public int getAlpha() {
         return paint.getAlpha();
     }

     @Override
     public int getOpacity() {
         if (paint.getColorFilter() != null) {
             return PixelFormat.TRANSLUCENT;
         }

         int alpha = paint.getAlpha();
         // When the paint alpha is full, the alpha byte of the color decides, so 0x80FFFFFF
         // reports TRANSLUCENT.
         if (alpha == 0xFF) {
             alpha = (textColor >>> 24);
         }
         switch (alpha) {
         case 255:
             return PixelFormat.OPAQUE;
         case 0:
             return PixelFormat.TRANSPARENT;
         default:
             return PixelFormat.TRANSLUCENT;
         }
     }

     @Override
     public boolean isStateful () {
         // Whether this drawable reacts to state changes depends entirely on the color list.
         return textColors.isStateful();
     }

     @Override
     public boolean onStateChange(int[] state) {
         int newColor = textColors.getColorForState(state, Color.WHITE);
         if (textColor != newColor) {
             textColor = newColor;
             return true;
         } else {
             return false;
         }
     }

     @Override
     public void setAlpha(int alpha) {
         if (paint.getAlpha() != alpha) {
             paint.setAlpha(alpha);
             invalidateSelf();
         }
     }

     @Override
     public void setColorFilter(ColorFilter filter) {
         paint.setColorFilter(filter);
         invalidateSelf();
     }
}
