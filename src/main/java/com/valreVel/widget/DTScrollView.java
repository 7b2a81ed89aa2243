/*
 * A ScrollView that passes each scroll change to one optional listener, after the superclass has
 * handled it.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DTScrollView extends ScrollView {
	
	public interface OnScrollListener {
		
		public void onScrolled (int x, int y, int oldx, int oldy);
	}
	
	public OnScrollListener	scrollListener = null;
	
	public DTScrollView (Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}
	
	public DTScrollView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onScrollChanged (int l, int t, int ol, int ot) {
		
		super.onScrollChanged (l, t, ol, ot);
		
		if (scrollListener != null) {
			scrollListener.onScrolled (l, t, ol, ot);
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setOnScrollListener (OnScrollListener l) {
		scrollListener = l;
	}
}
