package com.valreVel.androidPlayer;

/**
 * Loads the cover of one release; a cover that could not be read is reported as a failure.
 */
class ArtRequestTask implements Runnable {
	private final SevenDArtCallback callback;
	private final ReleaseArt release;

	ArtRequestTask(SevenDArtCallback callback, ReleaseArt release) {
		this.callback = callback;
		this.release = release;
	}

	@Override
	public void run() {
		SevenDArtCallback$SevenDArtOperations.loadArt(callback.artHandler, release);
		if (!release.getImage().loaded) {
			callback.pendingCount--;
			callback.onFailure("could not load " + release.getImage().url);
		}
	}
}
