/*
 * A RelativeLayout that lets an optional GestureDetector watch every touch headed for its
 * children. onInterceptTouchEvent feeds each event to the detector and returns false, so the
 * children still receive and handle every event.
 */
package com.valreVel.androidPlayer.uitools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutWithGestures
extends RelativeLayout
{
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        return false;
    }

    GestureDetector mGestureDetector;

    public void setGestureDetector(GestureDetector gd)
    {
        mGestureDetector = gd;
    }

    public RelativeLayoutWithGestures(Context c)
    {
        super(c);
    }

    public RelativeLayoutWithGestures(Context c, AttributeSet attrs)
    {
        super(c, attrs);
    }

    public RelativeLayoutWithGestures(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);
    }

}
