package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Single value ContentResolver queries.
 */
public final class CursorUtils {
    private static final String TAG = "CursorUtils";

    private CursorUtils() {
    }

    /**
     * The column of the first row the query returns, or defaultValue when there is no row, the
     * value is null or the query fails.
     */
    public static String queryString(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, String defaultValue) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "queryString error: " + uri, e);
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return defaultValue;
    }
}
