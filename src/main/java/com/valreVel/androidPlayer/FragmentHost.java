package com.valreVel.androidPlayer;

import androidx.fragment.app.Fragment;

/**
 * Activity that takes the actions of the list fragments it hosts ("Artist", "Album", ...).
 */
public interface FragmentHost {
	public boolean onFragmentAction(Fragment caller, String type, long id, String name, String id2);
}
