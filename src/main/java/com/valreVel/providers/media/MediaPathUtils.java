package com.valreVel.providers.media;

import android.net.Uri;

/**
 * Paths of media locations as the media provider stores them.
 */
public final class MediaPathUtils {

	private MediaPathUtils() {
	}

	/**
	 * A "file://" location becomes its plain path; other locations are returned as they are.
	 * Returns null for null.
	 */
	public static String normalizePath(String location) {
		if (location == null)
			return null;
		if (location.startsWith("file://"))
			return Uri.parse(location).getPath();
		return location;
	}
}
