package com.valreVel.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * ContentResolver helpers: row counts, single values, one column as a list, _id to value maps,
 * and small updates. Selections take their values through selectionArgs. A query that fails or
 * returns no cursor gives null (lists, maps), 0 (counts) or the default value.
 */
public final class ContentUtils {
    private static final String TAG = "ContentUtils";

    private ContentUtils() {
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Log.e(TAG, "query error: " + uri, e);
            return null;
        }
    }

    // ---- counts

    /** Number of rows the query returns; 0 when it fails. */
    public static int getCount(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = query(context, uri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getCount(Context context, Uri uri) {
        return getCount(context, uri, null, null);
    }

    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        return getCount(context, uri, selection, selectionArgs);
    }

    public static int countRows(Context context, Uri uri, String selection, String[] selectionArgs) {
        return getCount(context, uri, selection, selectionArgs);
    }

    // ---- single values (first row)

    public static long queryLong(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, long defaultValue) {
        Cursor cursor = query(context, uri, new String[] { column }, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static String getStringValue(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, String defaultValue) {
        Cursor cursor = query(context, uri, new String[] { column }, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static String queryStringColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, String defaultValue) {
        return getStringValue(context, uri, column, selection, selectionArgs, sortOrder, defaultValue);
    }

    // ---- one column as a list

    /** Values of a numeric column in cursor order; rows holding null are skipped. */
    public static ArrayList<Long> queryLongs(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = query(context, uri, new String[] { column }, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            ArrayList<Long> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    result.add(cursor.getLong(0));
                }
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public static ArrayList<Long> queryLongColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return queryLongs(context, uri, column, selection, selectionArgs, sortOrder);
    }

    public static ArrayList<Long> getLongList(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return queryLongs(context, uri, column, selection, selectionArgs, sortOrder);
    }

    public static ArrayList<Long> queryColumnList(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return queryLongs(context, uri, column, selection, selectionArgs, sortOrder);
    }

    // ---- maps

    /** _id of each row to the value of column (null values included). */
    public static HashMap<Long, String> queryStringsById(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = query(context, uri, new String[] { BaseColumns._ID, column }, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            HashMap<Long, String> result = new HashMap<>(Math.max(16, cursor.getCount() * 2));
            while (cursor.moveToNext()) {
                result.put(cursor.getLong(0), cursor.getString(1));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public static HashMap<Long, String> queryColumnMap(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return queryStringsById(context, uri, column, selection, selectionArgs, sortOrder);
    }

    /**
     * Value of column to the _id of its row; rows with a null value are skipped, and where a value
     * repeats the last row wins.
     */
    public static HashMap<String, Long> queryValuesByColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = query(context, uri, new String[] { BaseColumns._ID, column }, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        try {
            HashMap<String, Long> result = new HashMap<>(Math.max(16, cursor.getCount() * 2));
            while (cursor.moveToNext()) {
                String value = cursor.getString(1);
                if (value != null) {
                    result.put(value, cursor.getLong(0));
                }
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    // ---- updates

    /** Sets column to value on the selected rows; returns the number of rows changed. */
    public static int updateInt(Context context, Uri uri, String column, String selection, String[] selectionArgs, int value) {
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        return update(context, uri, values, selection, selectionArgs);
    }

    public static int updateLong(Context context, Uri uri, String column, String selection, String[] selectionArgs, long value) {
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        return update(context, uri, values, selection, selectionArgs);
    }

    private static int update(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            return context.getContentResolver().update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "update error: " + uri, e);
            return 0;
        }
    }

    // ---- id lists and sort orders

    /**
     * Comma separated ids for an "IN (...)" clause, e.g. [1, 2, 3] gives "1,2,3". Only numbers
     * are written, each as a long, so nothing but digits and signs reach the SQL. Returns null for
     * a null or empty list.
     */
    public static String joinIds(Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(ids.size() * 6);
        for (Object id : ids) {
            if (!(id instanceof Number)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(((Number) id).longValue());
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** "_id IN (1,2,3)" for the ids, or null when there are none. */
    public static String buildIdSelection(Collection<?> ids) {
        String joined = joinIds(ids);
        if (joined == null) {
            return null;
        }
        return BaseColumns._ID + " IN (" + joined + ")";
    }

    /**
     * Flips the direction of every term of an ORDER BY clause: "Year DESC" gives "Year ASC",
     * "SortTitle COLLATE UNICODE" gives "SortTitle COLLATE UNICODE DESC", and each
     * comma separated term is flipped the same way.
     */
    public static String reverseSortOrder(String sortOrder) {
        if (sortOrder == null) {
            return null;
        }
        String trimmedOrder = sortOrder.trim();
        if (trimmedOrder.isEmpty()) {
            return sortOrder;
        }
        String[] terms = trimmedOrder.split(",");
        StringBuilder sb = new StringBuilder(sortOrder.length() + 8);
        for (int i = 0; i < terms.length; i++) {
            String term = terms[i].trim();
            String upper = term.toUpperCase(java.util.Locale.US);
            if (upper.endsWith(" DESC")) {
                term = term.substring(0, term.length() - 5).trim() + " ASC";
            } else if (upper.endsWith(" ASC")) {
                term = term.substring(0, term.length() - 4).trim() + " DESC";
            } else {
                term = term + " DESC";
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(term);
        }
        return sb.toString();
    }
}
