package com.valreVel.androidPlayer;

/**
 * Searches the releases for the callback's album, artist and title.
 */
class SearchTask implements Runnable {
	private final SevenDArtCallback callback;

	SearchTask(SevenDArtCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		SevenDArtCallback$SevenDArtOperations.searchReleases(callback.releaseHandler, callback.settings,
				callback.getAlbum(), callback.getArtist(), callback.getTitle());
	}
}
