package com.valreVel.androidPlayer;

/**
 * Activity started for a result that returns what its list picked.
 */
public interface ResultHost {
	public void returnResult(String[] results);
}
