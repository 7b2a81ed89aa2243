/*
 * Same as SmallWidgetProvider, except that it returns the dark small-widget layout.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.androidPlayer.R;

public class SmallDarkWidgetProvider extends SmallWidgetProvider {
	@Override
	public int getLayoutId() {
		return R.layout.small_dark_widget;
	}
}
