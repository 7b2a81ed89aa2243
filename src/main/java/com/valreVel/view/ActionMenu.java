package com.valreVel.view;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * A menu that is only inflated and read, never shown as an action bar or popup.
 */
public class ActionMenu extends MenuBuilder {
    public ActionMenu(Context context) {
        super(context);
    }
}
