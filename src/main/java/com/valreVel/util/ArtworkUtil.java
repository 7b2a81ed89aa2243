package com.valreVel.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.androidPlayer.ArtworkKeyV2;
import com.valreVel.providers.media.shared.DtMediaStore;

import java.io.File;

/**
 * Opens the stored cover file of an artwork key (an album's artwork in the library) for reading.
 */
public class ArtworkUtil {
	private static final String TAG = "ArtworkUtil";

	/**
	 * The cover file of the key, or null when the library has none. The file is given as stored;
	 * width and height are what the caller asks for at most.
	 */
	public static AssetFileDescriptor getArtworkFileDescriptor(Context context, ArtworkKeyV2 key, int width, int height) {
		if (context == null || key == null || key.getKind() != ArtKind.Album) {
			return null;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(DtMediaStore.Album.CONTENT_URI, new String[] { "ArtworkLocalPath" },
					"_id=?", new String[] { String.valueOf(key.getMediaId()) }, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null) {
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
				return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot open the artwork of " + key, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
