package com.valreVel.androidPlayer;

/**
 * Looks the callback's album up again by album and artist alone.
 */
class ArtFetchTask implements Runnable {
	private final SevenDArtCallback callback;

	ArtFetchTask(SevenDArtCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		SevenDArtCallback$SevenDArtOperations.searchReleases(callback.errorHandler, callback.settings,
				callback.getAlbum(), callback.getArtist(), null);
	}
}
