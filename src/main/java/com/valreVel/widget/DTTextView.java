package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DTTextView extends TextView {

	public DTTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DTTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
