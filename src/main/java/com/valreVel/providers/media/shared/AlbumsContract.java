package com.valreVel.providers.media.shared;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The albums of the media provider (content://dtmedia/albums).
 */
public final class AlbumsContract {

	public static final Uri CONTENT_URI = DtMediaStore.Album.CONTENT_URI;

	private AlbumsContract() {
	}

	public static Uri getContentUri() {
		return CONTENT_URI;
	}

	public static Uri getAlbumUri(long albumId) {
		return ContentUris.withAppendedId(CONTENT_URI, albumId);
	}

	/**
	 * The thumbnail record of one album.
	 */
	public static Uri getAlbumThumbnailUri(long albumId) {
		return DtMediaStore.Album.getAlbumArtUri(albumId);
	}
}
