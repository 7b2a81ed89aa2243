package com.valreVel.androidPlayer;

import java.util.ArrayList;

/**
 * The releases found for the album, artist and title: the cover of each that matches the album
 * is requested (at most resultLimit, when that is set); with none, the album is looked up again
 * without the title.
 */
class ReleaseSearchHandler implements ArtResultHandler {
	private final SevenDArtCallback callback;

	ReleaseSearchHandler(SevenDArtCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onResult(ArtResultSet results) {
		ArrayList<ReleaseArt> matches = matching(callback, results);
		if (matches.isEmpty()) {
			callback.queueFetch();
		} else {
			for (ReleaseArt release : matches) {
				callback.queueArtRequest(release);
			}
		}
		callback.pendingCount--;
	}

	/** The releases that match the callback's album and artist, the one with its release id first. */
	static ArrayList<ReleaseArt> matching(SevenDArtCallback callback, ArtResultSet results) {
		ArrayList<ReleaseArt> matches = new ArrayList<ReleaseArt>();
		for (ReleaseArt release : results.items) {
			if (callback.getReleaseId() != 0 && release.getId() == callback.getReleaseId()) {
				matches.add(0, release);
			} else if (callback.matchesRelease(release)) {
				matches.add(release);
			}
		}
		while (callback.resultLimit > 0 && matches.size() > callback.resultLimit) {
			matches.remove(matches.size() - 1);
		}
		return matches;
	}
}
