/*
 * A FrameLayout that lets an outside caller, through setLayoutBounds, fix where the child with id
 * abs__action_bar_container is placed. After bounds are set, each onLayout first runs the normal
 * frame layout and then moves the container to the stored bounds. If the container is not yet
 * measured, onLayout measures it, capped at this layout's size, and setLayoutBounds requests a
 * layout. The container is placed at the bounds on a later pass.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;


public class DTActionBarRelativeLayout extends FrameLayout implements ActionBarBoundsListener {
	View actionBarContainer = null;
	int left = Integer.MIN_VALUE, top = Integer.MIN_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;

	public DTActionBarRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DTActionBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	 
	public DTActionBarRelativeLayout(Context context) {
		super(context);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Prints the current call stack to the error stream each time layout runs.
		Thread.dumpStack();
		Log.d("DTActionBarFrameLayout", "LT'ING");

		// Until setLayoutBounds is called (the bounds start at Integer.MIN_VALUE), the container
		// keeps its normal layout.
		if(left != Integer.MIN_VALUE) {
			if(actionBarContainer == null)
				actionBarContainer = findActionBarContainer();
			// A zero measured width or height means the container has not been measured, and
			// placing it at the bounds would use a size it never computed.
			if(actionBarContainer.getMeasuredWidth() != 0 && actionBarContainer.getMeasuredHeight() != 0)
				actionBarContainer.layout(left, top, right, bottom);
			else
				actionBarContainer.measure(
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		}
	}
	
	private View findActionBarContainer() {
		return findViewById(R.id.abs__action_bar_container);
	}

	@Override
	public void setLayoutBounds(int l, int t, int r, int b) {
		// All four bounds are set together, so the check on left alone in onLayout is enough.
		left = l;
		top = t;
		right = r;
		bottom = b;
		// The lookup result is cached, so later calls and onLayout reuse the same view.
		if(actionBarContainer == null)
			actionBarContainer = findActionBarContainer();
		if(actionBarContainer.getMeasuredWidth() != 0 && actionBarContainer.getMeasuredHeight() != 0)
			actionBarContainer.layout(left, top, right, bottom);
		else
			actionBarContainer.requestLayout();
	}
}
