/*
 * Widget provider that differs from the base only in using the large_widget layout.
 */
package com.valreVel.cloudPlayer;

public class LargeWidgetProvider extends BaseWidgetProvider {

    @Override
    public int getLayoutId() {
        return com.valreVel.androidPlayer.R.layout.large_widget;
    }

}
