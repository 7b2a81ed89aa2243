package com.valreVel.providers.podcast.contract;

import android.content.ContentUris;
import android.net.Uri;

public final class PodcastRelationUris {
	private static final Uri ALL = Uri.parse("content://dtpodcast/relatedpodcasts");

	public static Uri all() {
		return ALL;
	}

	/**
	 * The relations of one podcast, from either side.
	 */
	public static Uri forPodcast(long podcastId) {
		return ContentUris.withAppendedId(ALL, podcastId);
	}
}
