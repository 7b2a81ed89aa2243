/*
 * Supplies the small-widget layout to BaseWidgetProvider through getLayoutId.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.androidPlayer.R;

public class SmallWidgetProvider extends BaseWidgetProvider {
	@Override
	public int getLayoutId() {
		return R.layout.small_widget;
	}
}
