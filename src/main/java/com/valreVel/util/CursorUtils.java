package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Single value ContentResolver queries, and queries that hand each row to a callback.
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

    /**
     * Gets each row of a queryEach.
     */
    public interface RowCallback {
        void onRow(Cursor cursor);
    }

    /**
     * Hands each row of the query (the one column asked for) to the callback; a failing query is
     * logged.
     */
    public static void queryEach(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, RowCallback callback) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    callback.onRow(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryEach error: " + uri, e);
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }
}
