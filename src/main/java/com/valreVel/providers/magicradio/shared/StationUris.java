package com.valreVel.providers.magicradio.shared;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The Magic Radio stations of the station provider (content://dtmagicradio/stations, one station:
 * content://dtmagicradio/station/#).
 */
public final class StationUris {

	public static final Uri CONTENT_URI = Uri.parse("content://dtmagicradio/stations");

	private StationUris() {
	}

	public static Uri getContentUri() {
		return CONTENT_URI;
	}

	public static Uri getStationUri(long stationId) {
		return ContentUris.withAppendedId(Uri.parse("content://dtmagicradio/station"), stationId);
	}
}
