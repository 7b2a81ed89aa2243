package com.valreVel.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valreVel.androidPlayer.R;

public class NumberPickerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    public NumberPicker numberPicker;

    /**
     * The preference key is passed in the arguments bundle under "key".
     */
    public static NumberPickerPreferenceDialogFragment newInstance(String key) {
        NumberPickerPreferenceDialogFragment fragment = new NumberPickerPreferenceDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.j2(args);
        return fragment;
    }

    @Override
    public void U2(View view) {
        super.U2(view);

        NumberPickerPreference preference = (NumberPickerPreference) S2();

        numberPicker = view.findViewById(R.id.number_picker);

        // With wrapping off, scrolling stops at the bounds. The value is set last so the picker
        // clamps it into the range just set.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMaxValue(preference.maxValue);
        numberPicker.setMinValue(preference.minValue);
        numberPicker.setValue(preference.value);
    }

    @Override
    public void W2(boolean positiveResult) {
        if (positiveResult) {
            final NumberPickerPreference preference = (NumberPickerPreference) S2();

            final int value = numberPicker.getValue();
            // The picked value is stored only on a positive result, and only if b(value) accepts
            // it.
            if (preference.b(value)) {
                preference.setValue(value);
            }
        }
    }
}
