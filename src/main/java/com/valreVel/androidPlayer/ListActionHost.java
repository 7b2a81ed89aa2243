package com.valreVel.androidPlayer;

import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Activity that acts on a list header's buttons: 0 adds the items to the queue, 1 starts a radio
 * station for them.
 */
public interface ListActionHost {
	public void onListItemAction(int actionType, View animView, Fragment caller, int type, long id, Cursor cursor);
}
