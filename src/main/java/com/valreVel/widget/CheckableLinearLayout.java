/*
 * A LinearLayout that holds its own checked flag, passes it to its direct children that implement
 * Checkable, and adds state_checked to its drawable state so that selectors react to it. The
 * children are collected once, in onFinishInflate.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked };
	private ArrayList<Checkable> checkableChildren = null;
	private boolean checked = false;
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// populate the checkable children
		checkableChildren = new ArrayList<Checkable>();
        final int count = getChildCount();
        for(int i = 0; i < count; i++) {
        		View view = getChildAt(i);
    			if(view instanceof Checkable)
    				checkableChildren.add((Checkable) view);
        }
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value again does nothing; before inflation finishes the list is null
		// and only the flag changes.
		if(this.checked != checked) {
			this.checked = checked;
			
			if(checkableChildren != null)
				for(Checkable child : checkableChildren)
					child.setChecked(checked);
	
			refreshDrawableState();
		}
	}
	
	@Override
	public void toggle() {
		setChecked(!checked);
	}
	  
	@Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so that mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
        		mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
