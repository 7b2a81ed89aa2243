package com.valreVel.providers.media;

import android.content.ContentResolver;
import android.database.Cursor;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * The media library's songs and artists as the Magic Radio taste catalogs take them: the audio
 * items with their title, artist and play count.
 */
public final class MediaProviderCatalog {

	private static final String AUDIO = "Type = ?";

	private MediaProviderCatalog() {
	}

	public static Cursor querySongs(ContentResolver resolver) {
		return resolver.query(DtMediaStore.Media.CONTENT_URI, new String[] { "_id", "Title", "ArtistName", "PlayCount" },
				AUDIO, new String[] { "2" }, "_id");
	}

	public static Cursor queryItems(ContentResolver resolver) {
		return resolver.query(DtMediaStore.Media.CONTENT_URI, new String[] { "_id", "ArtistName" },
				AUDIO, new String[] { "2" }, "_id");
	}
}
