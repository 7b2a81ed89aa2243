package com.valreVel.providers.podcast.contract;

import android.net.Uri;

/**
 * Observed by whatever shows podcast notices; notified when podcasts or episodes change.
 */
public final class NotificationUris {
	private static final Uri ALL = Uri.parse("content://dtpodcast/notifications");

	public static Uri all() {
		return ALL;
	}
}
