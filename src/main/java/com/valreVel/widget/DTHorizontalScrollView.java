package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose pages are each as wide as the view itself.
 */
public class DTHorizontalScrollView extends HorizontalScrollView {

	private ScrollOffsetListener listener;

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

	/**
	 * Scrolls smoothly to the start of the page before the one in view.
	 */
	public void scrollToPreviousPage() {
		int pageWidth = getWidth();
		if (pageWidth > 0) {
			smoothScrollTo(Math.max(0, (getScrollX() + pageWidth - 1) / pageWidth - 1) * pageWidth, 0);
		}
	}

	public void setListener(ScrollOffsetListener listener) {
		this.listener = listener;
	}

	/**
	 * The position in pages: 0 on the first page, 1.5 half way between the second and the third.
	 */
	public float getOffsetPosition() {
		int pageWidth = getWidth();
		return pageWidth > 0 ? getScrollX() / (float) pageWidth : 0f;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrollOffsetChanged(getOffsetPosition());
		}
	}
}
