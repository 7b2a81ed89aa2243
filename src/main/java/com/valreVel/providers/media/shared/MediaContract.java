package com.valreVel.providers.media.shared;

import android.net.Uri;

/**
 * The media items of the media provider (content://dtmedia/media).
 */
public final class MediaContract {

	public static final Uri CONTENT_URI = DtMediaStore.Media.CONTENT_URI;

	private MediaContract() {
	}

	public static Uri getContentUri() {
		return CONTENT_URI;
	}

	public static Uri getMediaUri(long mediaId) {
		return DtMediaStore.Media.getContentUri(mediaId);
	}
}
