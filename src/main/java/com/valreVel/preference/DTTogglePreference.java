/*
 * Checkbox preference that lets a DTToggleButton in its layout ask before flipping. When the bound
 * checkbox view is a DTToggleButton, the button calls canToggle first, which lets the preference's
 * change listener veto the new value, and then onToggle, which flips and stores the checked state.
 */
package com.valreVel.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.valreVel.androidPlayer.R;
import com.valreVel.widget.DTToggleButton;
import com.valreVel.widget.ToggleListener;

public class DTTogglePreference extends CheckBoxPreference implements ToggleListener {
    public DTTogglePreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public DTTogglePreference(Context context, AttributeSet attrs) {
        // The theme attribute R.attr.togglePreferenceStyle is the default style, so every toggle
        // preference picks it up unless attrs say otherwise.
        this(context, attrs, R.attr.togglePreferenceStyle);
    }

    public DTTogglePreference(Context context) {
        this(context, null);
    }
    
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		View checkboxView = view.findViewById(android.R.id.checkbox); 
		
		// Any other checkbox view is left alone and keeps plain CheckBoxPreference behaviour.
		if (checkboxView != null && checkboxView instanceof DTToggleButton) {
			DTToggleButton toggleButton = (DTToggleButton)checkboxView; 
			toggleButton.setToggleListener(this);
		}
	}

	// asks the change listener whether the new checked state may be applied
	@Override
	public boolean canToggle(DTToggleButton t) {
		return callChangeListener(!isChecked());
	}

	@Override
	public void onToggle(DTToggleButton t) {
		setChecked(!isChecked());
	}
}
