package com.valreVel.providers.media.shared;

import android.net.Uri;

/**
 * URIs of the library's lists on the dtmedia authority.
 */
public class MediaUris {
	public static Uri getPlaylistMembersUri(long playlistId) {
		return DtMediaStore.MediaCollections.Members.getContentUri(playlistId);
	}
}
