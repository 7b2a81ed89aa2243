package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DTButton extends Button {

	public DTButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
