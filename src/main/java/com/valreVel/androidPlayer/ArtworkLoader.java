package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Loads the cover of an artwork key from the library: an album's stored artwork file, scaled down
 * to about the asked size. Null when there is none.
 */
class ArtworkLoader {
    private static final String TAG = "ArtworkLoader";

    static Bitmap loadBitmap(Context context, ArtworkKeyV2 key, int width, int height, boolean exact) {
        if (key == null || key.isWildcard() || key.getKind() != ArtKind.Album) {
            return null;
        }
        String path = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DtMediaStore.Album.CONTENT_URI, new String[] { "ArtworkLocalPath" },
                    "_id=?", new String[] { String.valueOf(key.getMediaId()) }, null);
            if (c != null && c.moveToFirst()) {
                path = c.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the album's artwork", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(path, opts);
        if (b != null && exact && (b.getWidth() != width || b.getHeight() != height)) {
            b = Bitmap.createScaledBitmap(b, width, height, true);
        }
        return b;
    }
}
