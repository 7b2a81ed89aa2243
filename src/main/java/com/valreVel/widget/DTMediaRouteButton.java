/*
 * A media route button that limits its measured width to an attribute value. It also makes its
 * route dialog factory create DTMediaRouteChooserDialogFragment and
 * DTMediaRouteControllerDialogFragment instances.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.mediarouter.app.DTMediaRouteChooserDialogFragment;
import androidx.mediarouter.app.DTMediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.valreVel.androidPlayer.R;

public class DTMediaRouteButton extends MediaRouteButton {

	public int maxWidth = Integer.MAX_VALUE;
	
	public DTMediaRouteButton (Context context, AttributeSet attrs) { 
		// Passes the mediaRouteButtonStyle theme attribute as the default style.
		this (context, attrs, R.attr.mediaRouteButtonStyle);
	}
	
	 public DTMediaRouteButton (
			 Context context, 
			 AttributeSet attrs,
			 int defStyleAttr) {
		
		super (context, attrs, defStyleAttr);
		
        TypedArray ab = context.obtainStyledAttributes (attrs, 
        		com.valreVel.cloudPlayer.R.styleable.attrSetEight, 
        		defStyleAttr, 0);
        
        try {
        	// Reads index 0 of attrSetEight. When the attribute is unset, the Integer.MAX_VALUE
        	// default leaves the width uncapped.
        	maxWidth = ab.getDimensionPixelSize (0, maxWidth);
        } finally {
        	ab.recycle ();
        }
        
        // onCreateChooserDialogFragment() and onCreateControllerDialogFragment() return the DT chooser and controller dialog fragments.
        MediaRouteDialogFactory factory = new MediaRouteDialogFactory() {
			
			@Override
			public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
								
				return new DTMediaRouteChooserDialogFragment ();
			}
			
			@Override
			public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
								
				return new DTMediaRouteControllerDialogFragment ();
			}
		};
		
		// The factory is installed after construction, so every dialog this button opens comes
		// from it.
		setDialogFactory (factory);
	 }
	 
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int nw = getMeasuredWidth();
		int nh = getMeasuredHeight();
		
		// Only the width is clamped: a measured 300x48 with maxWidth 200 becomes 200x48.
		if (nw > maxWidth) {
			setMeasuredDimension(nw > maxWidth ? maxWidth : nw, nh);
		}
	}
	
	@Override
	public void setEnabled (boolean enabled) {
		
		// Enabled-state changes are ignored.
	}
	
	@Override
	public boolean showDialog () {
		// An IllegalStateException from super.showDialog() is turned into false.
		try {
			return super.showDialog();
		} catch (IllegalStateException ex) {
			return false;
		}
	}
}
