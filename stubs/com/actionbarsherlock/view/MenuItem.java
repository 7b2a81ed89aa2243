/*
 * Stand-in for ActionBarSherlock 4.4.0 (served only as an apklib): its menu item interface, with
 * the one member androidPlayer.StoreActivity calls.
 */
package com.actionbarsherlock.view;

public interface MenuItem {

    MenuItem setVisible(boolean visible);
}
