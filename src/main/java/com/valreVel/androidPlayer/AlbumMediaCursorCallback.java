package com.valreVel.androidPlayer;

import android.content.Intent;
import android.database.Cursor;

import com.valreVel.util.CursorUtils;

/**
 * Tells of the changed artwork of each media item of an album ("com.valreVel.artwork.changed"
 * with the item's key).
 */
class AlbumMediaCursorCallback implements CursorUtils.RowCallback {
	private final MetadataService service;

	AlbumMediaCursorCallback(MetadataService service) {
		this.service = service;
	}

	@Override
	public void onRow(Cursor cursor) {
		final Intent intent = new Intent("com.valreVel.artwork.changed");
		intent.putExtra("artwork_key", new ArtworkKeyV2(ArtKind.Audio, cursor.getLong(0)));
		service.sendBroadcast(intent);
	}
}
