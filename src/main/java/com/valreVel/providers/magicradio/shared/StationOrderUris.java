package com.valreVel.providers.magicradio.shared;

import android.net.Uri;

/**
 * The order of the Magic Radio stations (content://dtmagicradio/stationsOrderHelper).
 */
public final class StationOrderUris {

	public static final Uri CONTENT_URI = Uri.parse("content://dtmagicradio/stationsOrderHelper");

	private StationOrderUris() {
	}

	public static Uri getContentUri() {
		return CONTENT_URI;
	}
}
