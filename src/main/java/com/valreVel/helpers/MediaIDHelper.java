/*
 * Encodes media ids as '/'-joined path segments, optionally followed by '|' and a payload, and
 * splits them back into those two parts.
 */
package com.valreVel.helpers;

public class MediaIDHelper {
	
	public static String joinWithSlash(String a, String b) {
		return a + '/' + b;
	}
	
	/**
	 * Example: ("u1", "a", "b") gives "a/b|u1"; a null userId drops the '|' part.
	 */
	public static String buildMediaId(String userId, String... segments) {
		StringBuilder builder = new StringBuilder();
		if (segments != null && segments.length > 0) {
			builder.append(segments[0]);
			for (int i = 1; i < segments.length; i++) {
				builder.append('/');
				builder.append(segments[i]);
			}
		}
		if (userId != null) {
			builder.append('|');
			builder.append(userId);
		}
		return builder.toString();
	}

	public static String getSecondSegment(String mediaId) {
		String[] split = splitPath(mediaId);
		// Only a two-segment path yields its second part: "a/b|x" gives "b", but "a/b/c" gives
		// null.
		return split.length == 2 ? split[1] : null;
	}

	public static String getPayload(String mediaId) {
		int loc = mediaId.indexOf('|');
		return loc >= 0 ? mediaId.substring(loc+1) : null;
	}
	
	public static String[] splitPath(String path) {
		int loc = path.indexOf('|');
		String path0 = loc >= 0 ? path.substring(0,loc) : path;
		return path0.split(String.valueOf('/'));
	}	
}
