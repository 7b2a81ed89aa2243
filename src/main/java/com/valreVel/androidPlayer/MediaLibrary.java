package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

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

    /**
     * The ids of all audio items of the library, in title order; null when it cannot answer.
     */
    public static long[] getAllSongs(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DtMediaStore.Media.CONTENT_URI, new String[] { "_id" }, "Type=?",
                    new String[] { String.valueOf(DtMediaStore.MediaType.Audio.Value()) }, "SortTitle");
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            long[] ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i++] = cursor.getLong(0);
            }
            return ids;
        } catch (Exception e) {
            Log.e(TAG, "library query failed", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Toast makeToast(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static void showToast(Context context, Toast toast) {
        toast.show();
    }
}
