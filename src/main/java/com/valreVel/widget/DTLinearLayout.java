/*
 * A LinearLayout that shrinks the incoming measure specs to maxWidth and maxHeight before
 * measuring its children.
 */
package com.valreVel.widget;

import android.widget.LinearLayout;

public class DTLinearLayout extends LinearLayout {

	protected DTLinearLayout() {
		super(null);
	}

	public int	maxWidth;
	public int	maxHeight;
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // A zero or negative maximum turns the cap off.
	    if (maxWidth > 0) {
	    	
		    switch (widthMode) {
		    
		    	// EXACTLY and AT_MOST keep their mode and take the smaller size: an EXACTLY spec
		    	// of 800 with maxWidth 600 becomes EXACTLY 600. UNSPECIFIED becomes AT_MOST
		    	// maxWidth.
		    	case MeasureSpec.AT_MOST:			widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, maxWidth), widthMode);	break;
		    	case MeasureSpec.UNSPECIFIED:		widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);			break;
		    	case MeasureSpec.EXACTLY:			widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, maxWidth), widthMode);	break;
		    	
		    	default:	break;
		    }
	    }
	    
	    if (maxHeight > 0) {
	    
		    switch (heightMode) {
		    
		    	case MeasureSpec.AT_MOST:			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), heightMode);	break;
		    	case MeasureSpec.UNSPECIFIED:		heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);			break;
		    	case MeasureSpec.EXACTLY:			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), heightMode);	break;

		    	default:	break;
		    }
	    }
	
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
