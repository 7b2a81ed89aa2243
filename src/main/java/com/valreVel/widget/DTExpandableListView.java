/*
 * ExpandableListView that draws a top shadow over its scrolled content. It forwards size changes
 * to an optional listener and reports vertical overscroll deltas to an optional
 * DTView.OverScrollHelper. Vertical fading edges are turned off, and the shadow drawable is loaded
 * once in the constructor and reused on every draw.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.valreVel.util.WidgetUtils;

public class DTExpandableListView extends ExpandableListView {
	
	private Drawable mShadow = null;
	private DTView.OverScrollHelper mOverScrollHelper = null;
	private DTView.SizeChangedListener mSizeChangedListener = null;

	public DTExpandableListView(Context context) {
		this(context, null);
	}
	
	public DTExpandableListView(Context context, AttributeSet attrs) {
	    // Passing the theme's expandableListViewStyle as default keeps construction from code
	    // styled like XML inflation.
	    this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public DTExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setVerticalFadingEdgeEnabled(false);

		mShadow = context.getResources().getDrawable(R.drawable.listview_shadow);
	}
	
	public void setOverScrollHelper(DTView.OverScrollHelper helper) {
		// The helper is hooked up immediately; passing null only clears it.
		mOverScrollHelper = helper;
		if (mOverScrollHelper != null) {
			mOverScrollHelper.initListener(this);
		}
	}
	
	public void setSizeChangedListener(DTView.SizeChangedListener listener) {
		mSizeChangedListener = listener;
	}
	
	@Override
	public void dispatchDraw(Canvas c) {
		// Drawing after the children puts the shadow on top of the list items.
		super.dispatchDraw(c);
		WidgetUtils.drawListTopShadow(this, c, mShadow);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedListener != null) {
			mSizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}

	@Override
	public void setOverScrollMode(int mode) {
		super.setOverScrollMode(mode);
		 
		// If the super constructor calls this, the field initializers have not run yet and
		// mOverScrollHelper is null, so the static init path is taken.
		if (mode != OVER_SCROLL_NEVER) {
			if (mOverScrollHelper != null) {
				mOverScrollHelper.initListener(this);
			}
			else {
				DTView.OverScrollHelper.init(this);
			}
		}
	}
	
    @Override
   	protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
    	
    	 // Only the vertical delta is reported, and it is reported before super decides how much
    	 // overscroll to allow.
    	 if (mOverScrollHelper != null) {
    		 mOverScrollHelper.onOverScroll(this, deltaY);
    	 }
    	
   	   return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
   	                                       scrollRangeX, scrollRangeY,
   	                                       maxOverScrollX, maxOverScrollY,
   	                                       isTouchEvent);
   	}
}
