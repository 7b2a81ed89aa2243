package com.valreVel.providers.podcast.contract;

import android.net.Uri;

public final class SubscriptionUris {
	private static final Uri ALL = Uri.parse("content://dtpodcast/subscriptions");

	public static Uri all() {
		return ALL;
	}
}
