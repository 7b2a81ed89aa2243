package com.valreVel.androidPlayer;

import java.util.ArrayList;

/**
 * The releases of the last lookup (album and artist only): the covers of those that match are
 * requested; with none, the callback hears that there is no artwork.
 */
class ArtLookupHandler implements ArtResultHandler {
	private final SevenDArtCallback callback;

	ArtLookupHandler(SevenDArtCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onResult(ArtResultSet results) {
		ArrayList<ReleaseArt> matches = ReleaseSearchHandler.matching(callback, results);
		for (ReleaseArt release : matches) {
			callback.queueArtRequest(release);
		}
		callback.pendingCount--;
		if (matches.isEmpty()) {
			callback.onNoResults();
		}
	}
}
