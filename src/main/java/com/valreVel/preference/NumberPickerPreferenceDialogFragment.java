/*
 * Dialog that edits a NumberPickerPreference. newInstance passes the preference key in the
 * arguments, onBindDialogView copies the preference's range and value into the picker, and
 * onDialogClosed reads the picker back.
 */
package com.valreVel.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valreVel.androidPlayer.R;

public class NumberPickerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Assigned in onBindDialogView and read in onDialogClosed, so the view must be bound before a
     * positive close.
     */
    public NumberPicker numberPicker;

    public static NumberPickerPreferenceDialogFragment newInstance(String key) {
        NumberPickerPreferenceDialogFragment fragment = new NumberPickerPreferenceDialogFragment();
        Bundle args = new Bundle(1);
        // The base class uses the "key" argument to look up the preference that getPreference
        // returns.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        NumberPickerPreference preference = (NumberPickerPreference) getPreference();

        numberPicker = view.findViewById(R.id.number_picker);

        numberPicker.setWrapSelectorWheel(false);
        // Max is set before min, and the value last, so the value is applied against the final
        // range.
        numberPicker.setMaxValue(preference.maxValue);
        numberPicker.setMinValue(preference.minValue);
        numberPicker.setValue(preference.value);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final NumberPickerPreference preference = (NumberPickerPreference) getPreference();

            final int value = numberPicker.getValue();
            // The picked value is stored only on a positive result, and only if callChangeListener(value) accepts
            // it.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
