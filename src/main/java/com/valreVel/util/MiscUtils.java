package com.valreVel.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.util.Random;

/**
 * Quiet close helpers for cursors, streams, databases and descriptors (null is fine, errors are
 * logged and dropped), and the shuffle order of a play queue.
 */
public final class MiscUtils {
    private static final String TAG = "MiscUtils";

    private static final Random random = new Random();

    private MiscUtils() {
    }

    /** Closes any Closeable (cursor, stream, reader, writer, database, http response). */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w(TAG, "error closing " + closeable.getClass().getName(), e);
        }
    }

    public static void close(Cursor cursor) {
        closeQuietly(cursor);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            closeQuietly(cursor);
        }
    }

    public static void closeStream(InputStream is) {
        closeQuietly(is);
    }

    public static void closeDescriptor(ParcelFileDescriptor descriptor) {
        closeQuietly(descriptor);
    }

    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            closeQuietly(db);
        }
    }

    /**
     * The numbers 0 .. size-1 in random order (Fisher-Yates); an empty array for size 0 or less.
     */
    public static int[] shuffledIndices(int size) {
        if (size <= 0) {
            return new int[0];
        }
        int[] indices = new int[size];
        for (int i = 0; i < size; i++) {
            indices[i] = i;
        }
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = indices[i];
            indices[i] = indices[j];
            indices[j] = tmp;
        }
        return indices;
    }
}
