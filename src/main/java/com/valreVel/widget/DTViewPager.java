/*
 * Wraps a ViewPager so that an IllegalArgumentException thrown by its touch handling is logged and
 * swallowed instead of propagating. Both touch entry points hand off to private helpers. Each
 * helper calls the superclass inside a try block and returns false on failure.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DTViewPager extends ViewPager {

	public DTViewPager(Context context) {
		super(context);
	}

	public DTViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		return touchEventSafely(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return interceptTouchEventSafely(ev);
	}
	
	/**
	 * Returning false after a caught exception reports the event as not consumed, so the pager
	 * takes no further part in that gesture.
	 */
	private boolean touchEventSafely(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.e("DTViewPager", "This should happen only if using monkey. QA, please report.");
            ex.printStackTrace();
        }		
        return false;
	}
	
	/**
	 * A false result here means the pager does not take over the gesture, so the event keeps
	 * flowing to the child view.
	 */
	private boolean interceptTouchEventSafely(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.e("DTViewPager", "This should happen only if using monkey. QA, please report.");
            ex.printStackTrace();
        }		
        return false;
	}

}
