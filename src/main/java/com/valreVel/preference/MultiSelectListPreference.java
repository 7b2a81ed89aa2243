/*
 * Replaces the androidx multi-select list preference only to change how saved instance state is
 * restored. A static initializer looks up the framework preference's nested SavedState class by
 * name. onRestoreInstanceState compares each incoming state's exact class against it: a match is
 * unwrapped to its super state, so the selected values it carried are not restored, while any
 * other state goes to the normal restore. Exceptions on either path are logged at debug level and
 * swallowed.
 */
package com.valreVel.preference;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;

public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {
    
    /**
     * Stays null when the lookup fails, and then the equals test below is false for every state.
     */
    public static Class savedStateClass;
    
    static {
        try {
            savedStateClass = Class.forName("android.preference.MultiSelectListPreference$SavedState");
        } catch (Exception ignored) {
        }
    }
    
    public MultiSelectListPreference(Context context) {
        super(context, null);
    }
    
    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
    }
    
    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(savedStateClass)) {
            try {
                final Preference.BaseSavedState baseSavedState = (Preference.BaseSavedState) state;
                super.onRestoreInstanceState(baseSavedState.getSuperState());
            } catch (final Exception e) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState SuperState error", e);
            }
        } else {
            try {
                super.onRestoreInstanceState(state);
            } catch (final Exception e) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState error", e);
            }
        }
    }
    
}
