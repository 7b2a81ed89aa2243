/*
 * Turns a SeekBar vertical: measuring and sizing pass swapped width and height to the base class,
 * drawing rotates the canvas, and touches are remapped so the base class handles a horizontal bar
 * whose length is this view's height.
 */
package com.valreVel.widget;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class DTVerticalSeekBar extends SeekBar
{
    protected DTVerticalSeekBar()
    {
        super(null);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Rotating by -90 and then shifting by -height puts the base class's x = 0 at the bottom
        // edge and x = height at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // swap width/height
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with swapped specs, so its width is the bar's length and is
        // swapped back here.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
            return false;

        // Bottom touches map to 0 and top touches to the width; e.g. height 400, width 40, y = 100
        // gives x = 300 * 0.1 = 30.
        float x = (getHeight() - event.getY()) * ((float)getWidth() / (float)getHeight());
        Log.d("DTVerticalSeekBar", "x=" + x);
        float y = event.getX();

        return super.onTouchEvent(
                MotionEvent.obtain(
                    event.getDownTime(),
                    event.getEventTime(),
                    event.getAction(),
                    x,
                    y,
                    event.getPressure(),
                    event.getSize(),
                    event.getMetaState(),
                    event.getYPrecision(),
                    event.getXPrecision(),
                    event.getDeviceId(),
                    event.getEdgeFlags()));
    }
}
