package com.valreVel.androidPlayer;

/**
 * A cover has been resolved: a loaded picture goes to the callback; the server's default art
 * counts as no cover for that release.
 */
class ImageDownloadHandler implements ArtResultHandler {
	private final SevenDArtCallback callback;

	ImageDownloadHandler(SevenDArtCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onResult(ArtResultSet results) {
		callback.pendingCount--;
		for (ReleaseArt release : results.items) {
			if (release.getImage().bitmap != null) {
				callback.onArtFound(release);
			} else {
				callback.onFailure("no artwork for " + release);
			}
		}
	}
}
