package com.valreVel.providers.media.shared;

import android.net.Uri;

/**
 * The library's playlists (media collections) on the dtmedia authority.
 */
public class MediaCollection {
	public static final Uri CONTENT_URI = DtMediaStore.MediaCollections.CONTENT_URI;
}
