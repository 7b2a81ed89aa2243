package com.valreVel.providers.podcast.contract;

import android.content.ContentUris;
import android.net.Uri;

public final class EpisodeUris {
	private static final Uri ALL = Uri.parse("content://dtpodcast/episodes");
	private static final Uri ONE = Uri.parse("content://dtpodcast/episode");
	private static final Uri DOWNLOADS = Uri.parse("content://dtpodcast/episodes/downloaded");

	public static Uri all() {
		return ALL;
	}

	public static Uri forId(long episodeId) {
		return ContentUris.withAppendedId(ONE, episodeId);
	}

	/**
	 * Observed by the downloads lists; notified when podcasts change.
	 */
	public static Uri downloads() {
		return DOWNLOADS;
	}
}
