package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose pages are each as wide as the view itself.
 */
public class DTHorizontalScrollView extends HorizontalScrollView {

	public DTHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scrolls smoothly to the start of the page after the one in view.
	 */
	public void scrollToNextPage() {
		int pageWidth = getWidth();
		if (pageWidth > 0) {
			smoothScrollTo((getScrollX() / pageWidth + 1) * pageWidth, 0);
		}
	}
}
