package com.valreVel.providers.podcast;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.util.Log;

/**
 * A cursor that logs when it is handed out and when it is closed, with its URI, how many rows it
 * held and how long it stayed open.
 */
class TrackingCursor extends CursorWrapper {
    private final Uri uri;
    private final long openedAt = System.currentTimeMillis();

    TrackingCursor(DtPodcastProvider provider, Cursor cursor, Uri uri) {
        super(cursor);
        this.uri = uri;
        Log.d("DtPodcastProvider", "cursor opened for " + uri + ": " + (cursor != null ? cursor.getCount() : 0) + " rows");
    }

    @Override
    public void close() {
        super.close();
        Log.d("DtPodcastProvider", "cursor closed for " + uri + " after " + (System.currentTimeMillis() - openedAt) + "ms");
    }
}
