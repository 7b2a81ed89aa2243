package com.valreVel.providers.magicradio;

import android.database.CursorWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The provider's answer in car mode: the stations as queried, or no rows where the query gave no
 * cursor.
 */
class DtMagicRadioCursor extends CursorWrapper {
    DtMagicRadioCursor(DtMagicRadioProvider provider, Cursor cursor, Uri uri) {
        super(cursor != null ? cursor : new MatrixCursor(new String[] { "_id" }));
    }
}
