package com.valreVel.providers.media.shared;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The artists of the media provider (content://dtmedia/artists).
 */
public final class ArtistsContract {

	public static final Uri CONTENT_URI = DtMediaStore.Artist.CONTENT_URI;

	private ArtistsContract() {
	}

	public static Uri getArtistUri(long artistId) {
		return ContentUris.withAppendedId(CONTENT_URI, artistId);
	}
}
