package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * An artist's picture, as the library keeps it: the artwork file of the artist's row.
 */
public final class ArtistArtUtils {
    private static final String TAG = "ArtistArtUtils";

    private ArtistArtUtils() {
    }

    /** The artist's picture, or null when the artist has none (or it can't be read). */
    public static Bitmap getArtistArt(Context context, long artistId) {
        if (artistId < 0) {
            return null;
        }
        String path = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DtMediaStore.Artist.CONTENT_URI,
                    new String[] { "ArtworkLocalPath" }, "_id=?", new String[] { String.valueOf(artistId) }, null);
            if (c != null && c.moveToFirst()) {
                path = c.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "artist artwork query failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (path == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "artist artwork decode failed", e);
            return null;
        }
    }
}
