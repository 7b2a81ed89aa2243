package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class DTCheckBox extends CheckBox {

	public DTCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
