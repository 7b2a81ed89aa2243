/*
 * Lays out children like a FrameLayout but can force a square box, with an optional extra height,
 * read from XML attributes. When forceSquare is set, both sides take the smaller of the two
 * offered spec sizes before the normal frame measurement runs.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valreVel.cloudPlayer.R;

public class DTFrameLayout extends android.widget.FrameLayout {
	public boolean forceSquare = false;
	public int heightOffset = 0;
	public DTFrameLayout (Context context, AttributeSet attributeSet) {
		super (context, attributeSet);
		TypedArray ta = context.obtainStyledAttributes (attributeSet, R.styleable.DTFrameLayout);
		try {
			// Indexes 0 and 1 follow the attribute order declared in R.styleable.DTFrameLayout.
			forceSquare  = ta.getBoolean (0, false);
			heightOffset = Math.round (ta.getDimension (1, 0));
		} finally {
			ta.recycle ();
		}
	}
	@Override
	public void onMeasure (int wms, int hms) {
		if (forceSquare) {
			// Offered 300 by 500 with a heightOffset of 24, the layout is measured at exactly 300
			// by 324.
			int minof = Math.min (
				MeasureSpec.getSize (wms),
				MeasureSpec.getSize (hms)
			);
			super.onMeasure (
				MeasureSpec.makeMeasureSpec (minof, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec (minof + heightOffset, MeasureSpec.EXACTLY)
			);
		} else {
			super.onMeasure (wms, hms);
		}
	}
}
