package com.valreVel.providers.podcast;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The collections of the "dtpodcast" authority, and their rows by id.
 */
public enum PodcastContentUris {
	podcasts("podcasts"),
	episodes("episodes"),
	subscriptions("subscriptions");

	private final Uri uri;

	PodcastContentUris(String path) {
		uri = Uri.parse("content://dtpodcast/" + path);
	}

	public Uri getUri() {
		return uri;
	}

	public Uri getUri(long id) {
		return ContentUris.withAppendedId(uri, id);
	}
}
