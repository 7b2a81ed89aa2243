package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Pin code entry field; the code is complete once numChars characters are typed. The number of
 * characters is the field's android:maxLength (4 when not set).
 */
public class PinCodeView extends EditText {
	public int numChars;

	public PinCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		numChars = attrs != null ? attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4) : 4;
	}

	public int getNumChars() {
		return numChars;
	}
}
