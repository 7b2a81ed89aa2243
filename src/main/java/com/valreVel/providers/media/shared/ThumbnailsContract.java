package com.valreVel.providers.media.shared;

import android.net.Uri;

/**
 * The thumbnail records of the media provider (content://dtmedia/thumbnails): "Location" is the
 * artwork file's basename under the thumbnail directory, "Type" its kind.
 */
public final class ThumbnailsContract {

	public static final Uri CONTENT_URI = DtMediaStore.Media.Thumbnails.CONTENT_URI;

	private ThumbnailsContract() {
	}

	public static Uri getContentUri() {
		return CONTENT_URI;
	}

	/**
	 * The thumbnail record of one media item.
	 */
	public static Uri getMediaThumbnailUri(long mediaId) {
		return DtMediaStore.Media.Thumbnails.getThumbnailUri(mediaId);
	}
}
