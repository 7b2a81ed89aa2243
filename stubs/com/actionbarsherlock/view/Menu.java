/*
 * Stand-in for ActionBarSherlock 4.4.0 (served only as an apklib): its options menu interface,
 * with the one member androidPlayer.StoreActivity calls.
 */
package com.actionbarsherlock.view;

public interface Menu {

    MenuItem findItem(int id);
}
