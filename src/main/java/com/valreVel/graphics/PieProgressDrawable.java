/*
 * onLevelChange turns the level into sweepAngle, and onBoundsChange prepares the rectangles (draw
 * does this too if bounds were never set). draw paints with the canvas rotated -90 degrees about
 * the center, so angle 0 points to 12 o'clock and the wedge grows clockwise. One Paint is shared
 * by both shapes, so draw switches its style between STROKE and FILL on every call.
 */
package com.valreVel.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a circle outline with a filled pie slice whose sweep follows the
 * drawable's level (0 to 100).
 */
public class PieProgressDrawable extends Drawable {
    public Paint paint;
    public RectF ovalRect, arcRect;
    public final float startAngle;        // in degrees
    public float sweepAngle;        // in degrees

    {
        startAngle = 0.0f;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3.0f);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public final void updateBounds(Rect bounds) {
        ovalRect = arcRect = new RectF(bounds);
        // The inset is half the stroke width rounded to the nearest pixel, so a 3px stroke gives
        // (int)(1.5 + 0.5) = 2.
        int inset = (int) (paint.getStrokeWidth() / 2.0f + 0.5f);
        arcRect.inset(inset, inset);
    }

    public void draw(Canvas c) {
        final Rect bounds = getBounds();
        if (ovalRect == null) {
            updateBounds(bounds);
        }

        // The save and restore pair keeps the rotation from leaking into whatever draws on this
        // canvas next.
        c.save();
        c.rotate(-90, bounds.centerX(), bounds.centerY()); // 12 o'clock
        
        // only show circle if stroke width is not 0
        if (paint.getStrokeWidth() != 0) {
            paint.setStyle(Paint.Style.STROKE);
            c.drawOval(ovalRect, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        c.drawArc(arcRect, startAngle, sweepAngle, true, paint);
        c.restore();
    }

    public int getOpacity() {
        switch (paint.getAlpha()) {
        case 255:
            return PixelFormat.OPAQUE;
        case 0:
            return PixelFormat.TRANSPARENT;
        default:
            return PixelFormat.TRANSLUCENT;
        }
    }


    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public boolean onLevelChange(int level) {
        // level from 0 to 100
        float endAngle = 0.0f + level * 360.0f / 100.0f;
        boolean changed = endAngle != sweepAngle;
        sweepAngle = endAngle;
        return changed;
    }
    
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }
}
