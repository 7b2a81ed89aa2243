package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Questions put to the library the older screens read (content://dtmedia).
 */
public class MediaLibrary {
    private static final String TAG = "MediaLibrary";

    /**
     * True when the library holds at least one media item; false when it is empty or cannot answer.
     */
    public static boolean hasSavedLibrary(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DtMediaStore.Media.CONTENT_URI, null, null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e(TAG, "library query failed", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
