package com.valreVel.androidPlayer;

/**
 * Receives the releases (or the loaded cover of one) that a SevenDArtOperations call found.
 */
interface ArtResultHandler {
	void onResult(ArtResultSet results);
}
