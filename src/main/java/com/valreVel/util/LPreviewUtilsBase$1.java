/*
 * An ActionBarDrawerToggle that passes each of its four drawer callbacks to the listener field,
 * after the toggle's own handling.
 */
package com.valreVel.util;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

class LPreviewUtilsBase$1 extends ActionBarDrawerToggle
{
    /**
     * Must be set before any drawer event. The overrides call it without a null check, so null
     * causes a NullPointerException.
     */
    public DrawerLayout.DrawerListener listener;
    
    @Override
    public void onDrawerClosed(final View view) {
        super.onDrawerClosed(view);
        listener.onDrawerClosed(view);
    }
    
    @Override
    public void onDrawerOpened(final View view) {
        super.onDrawerOpened(view);
        listener.onDrawerOpened(view);
    }
    
    @Override
    public void onDrawerStateChanged(final int i) {
        super.onDrawerStateChanged(i);
        listener.onDrawerStateChanged(i);
    }
    
    @Override
    public void onDrawerSlide(final View view, final float f) {
        super.onDrawerSlide(view, f);
        listener.onDrawerSlide(view, f);
    }
    
    protected LPreviewUtilsBase$1() {
        super(null, null, null, 0, 0);
    }
}
