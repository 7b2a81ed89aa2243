/*
 * Integer preference edited through a dialog. setValue is the single path that stores the value,
 * persists it and notifies dependents, and the initial-value and restore callbacks both go through
 * it. The range bounds come from XML attributes; the dialog fragment reads them and writes its
 * result back through setValue. When the preference is not persistent, the value survives
 * configuration changes through the nested SavedState parcel instead.
 */
package com.valreVel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.valreVel.androidPlayer.R;

public class NumberPickerPreference extends DialogPreference {

    /**
     * Holds 0 until the first setValue call; nothing here checks it against minValue and maxValue.
     */
    public int value;
    public int minValue;
    public int maxValue;
    public boolean valueSet;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.number_picker_dialog);

        TypedArray a = context.obtainStyledAttributes(attrs, com.valreVel.cloudPlayer.R.styleable.NumberPickerPreference, 0, 0);
        try {
            // Indexes 0 and 1 of the styleable array are read by position as max and min, and
            // default to 100 and 0 when the attribute is absent.
            maxValue = a.getInt(0, 100);
            minValue = a.getInt(1, 0);
        } finally {
            a.recycle();
        }
    }

    public void setValue(int value) {
        final boolean changed = this.value != value;
        // valueSet lets the first call through even when the value equals the field's initial 0,
        // so a starting 0 is still handled. notifyDependencyChange and notifyChanged run only on a real change.
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;
            if (shouldPersist()) {
                persistInt(this.value);
            }
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute yields 0, which onSetInitialValue then unboxes.
        return a.getInt(index, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly, so a state of any other class, including a subclass, goes
        // straight to the superclass.
        if (state != null && state.getClass().equals(NumberPickerPreference.SavedState.class)) {
            NumberPickerPreference.SavedState s = (NumberPickerPreference.SavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            setValue(s.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When the preference is persistent, the value is left out and only the super state is kept.
        if (isPersistent()) {
            return superState;
        }
        final NumberPickerPreference.SavedState myState = new NumberPickerPreference.SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue true, the stored int is read with the current field as fallback, which
        // is 0 before any set; otherwise defaultValue must be a non-null Integer, such as
        // onGetDefaultValue returns.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    public static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<NumberPickerPreference.SavedState> CREATOR = new Parcelable.Creator<NumberPickerPreference.SavedState>() {
            @Override
            public NumberPickerPreference.SavedState createFromParcel(Parcel in) {
                return new NumberPickerPreference.SavedState(in);
            }

            @Override
            public NumberPickerPreference.SavedState[] newArray(int size) {
                return new NumberPickerPreference.SavedState[size];
            }
        };
        public int value;

        public SavedState(Parcel source) {
            super(source);
            // Reads after the super fields, in the same order that writeToParcel writes them.
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }
    }
}
