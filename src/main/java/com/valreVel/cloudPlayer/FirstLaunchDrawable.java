/*
 * Draws an animated splash scene: a black fill, a horizontally repeating cloud tile scrolling
 * left, a horizontally centred logo, and a second, lower copy of the tile shifted sideways. The
 * animation runs by posting this object as a Runnable every 15 ms through the host callback; each
 * run invalidates, and draw advances scrollX by the elapsed time. setOffset moves the whole scene
 * vertically, and the last rect passed to onBoundsChange sets the drawing area.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;

import com.valreVel.androidPlayer.R;

public class FirstLaunchDrawable extends Drawable implements Drawable.Callback, Runnable, Animatable {
    /**
     * Pixel sizes are set in the constructor, and -1 marks them as unset; offsetY is the vertical
     * shift set by setOffset.
     */
    public int offsetY = 0, logoMargin = -1, secondCloudY = -1, secondCloudX = -1;
    public long lastFrameTime = 0;
    public boolean running;
    public Rect bounds = new Rect();
    public Drawable tileDrawable = null;
    public Drawable logoDrawable = null;
    public Rect drawRect = new Rect();
    public int scrollX = 0, parallax = -1;

    public FirstLaunchDrawable(final Context context, final int parallax) {
        super();
        Resources res = context.getResources();
        this.parallax = parallax;
        tileDrawable = res.getDrawable(R.drawable.cloud_tileable);
        ((BitmapDrawable) tileDrawable).setTileModeX(Shader.TileMode.REPEAT);
        logoDrawable = res.getDrawable(R.drawable.cloud_logo);
        ((BitmapDrawable) logoDrawable).setGravity(Gravity.CENTER_HORIZONTAL);
        float densityScale = res.getDisplayMetrics().density;
        // dp values become pixels with rounding, e.g. density 2.625 gives 15 × 2.625 + 0.5 =
        // 39.875, so logoMargin is 39.
        logoMargin = (int) (densityScale * 15 + 0.5f);
        secondCloudY = (int) (densityScale * 150 + 0.5f);
        secondCloudX = (int) (densityScale * 100 + 0.5f);
    }

    public final void scheduleFrame() {
        // Removing the pending run first keeps at most one frame queued when scheduleFrame is
        // called repeatedly.
        unscheduleSelf(this);
        scheduleSelf(this, SystemClock.uptimeMillis() + 15);
    }

    public void setOffset(int offset) {
        offsetY = offset;
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        // A lastFrameTime of 0 marks the first frame after becoming visible, so scrolling restarts
        // from 0.
        if (lastFrameTime == 0) {
            scrollX = 0;
        } else {
            long d = SystemClock.uptimeMillis() - lastFrameTime;
            // The tile advances one pixel per 15 ms elapsed, at least 1: 45 ms since the last
            // frame moves 3 pixels, 5 ms moves 1. It wraps to 0 after passing the tile's intrinsic
            // width, where the repeated tile looks the same.
            scrollX += Math.max(1.0f, Math.round(d / 15.0f));
            if (scrollX > tileDrawable.getIntrinsicWidth()) {
                scrollX = 0;
            }
        }

        lastFrameTime = SystemClock.uptimeMillis();
        drawRect.set(bounds);
        // Widening the rect to the right by extraPixels and translating left by the same amount
        // keeps the repeated tile covering the full width while shifting it; e.g. width 1080,
        // parallax 0 and scrollX 30 draw 0..1110 moved 30 pixels left.
        int extraPixels = (drawRect.right - drawRect.left) * parallax + scrollX;
        // fill background
        canvas.drawARGB(255, 0, 0, 0);
        // draw cloud 1
        int tileYPos = offsetY + logoMargin;
        drawRect.right += extraPixels;
        // Trimming the bottom by the downward translation makes the tile end at the view's bottom
        // edge.
        drawRect.bottom -= tileYPos;
        canvas.save();
        canvas.translate(-extraPixels, tileYPos);
        tileDrawable.setBounds(drawRect);
        tileDrawable.draw(canvas);
        canvas.restore();
        // draw logo
        drawRect.set(bounds);
        // The logo gets its intrinsic height and the full width; the gravity set in the
        // constructor centres it horizontally.
        drawRect.bottom = drawRect.top + logoDrawable.getIntrinsicHeight();
        canvas.save();
        canvas.translate(0, offsetY + logoMargin);
        logoDrawable.setBounds(drawRect);
        logoDrawable.draw(canvas);
        canvas.restore();
        // draw cloud 2
        extraPixels += secondCloudX;
        tileYPos = offsetY + secondCloudY;
        drawRect.set(bounds);
        drawRect.right += extraPixels;
        drawRect.bottom -= tileYPos;
        canvas.save();
        canvas.translate(-extraPixels, tileYPos);
        tileDrawable.setBounds(drawRect);
        tileDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        // A zero intrinsic size lets the drawable fill whatever bounds its host gives it.
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

    @Override
    public int getOpacity() {
        return resolveOpacity(tileDrawable.getOpacity(), logoDrawable.getOpacity());
    }

    @Override
    public void invalidateDrawable(final Drawable who) {
        // Child callbacks are forwarded with this drawable as the source, so the host acts on it
        // rather than on a child.
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onBoundsChange(final Rect r) {
        bounds.set(r);
    }

    @Override
    public void run() {
        // Each run invalidates and queues the next one, forming a loop that ends only through stop
        // or setVisible(false).
        invalidateSelf();
        scheduleFrame();
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        if (visible) {
            // Becoming visible, or a restart request, resets the frame time and starts scheduling
            // whether or not running is set.
            if (changed || restart) {
                lastFrameTime = 0;
                scheduleFrame();
            }
        } else {
            unscheduleSelf(this);
        }
        return changed;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            scheduleFrame();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }
}
