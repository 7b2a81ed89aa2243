/*
 * A plain View that leaves all measuring to the superclass and logs, under the tag ActionDummy,
 * the raw width and height measure specs it receives and the measured size that results.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ActionDummy extends View {

	public ActionDummy(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("ActionDummy", "onMeasure w=" + widthMeasureSpec + ", h="+heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("ActionDummy", "getMeasuredWidth: " + getMeasuredWidth());
        Log.d("ActionDummy", "getMeasuredHeight: " + getMeasuredHeight());
	}
	
	
}
