package com.valreVel.providers.podcast;

import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * A corrupt podcast database is deleted (the default handling) and the provider's helper dropped,
 * so the next access creates the database anew.
 */
class DatabaseCallbacks implements DatabaseErrorHandler {
    private final DtPodcastProvider provider;

    DatabaseCallbacks(DtPodcastProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onCorruption(SQLiteDatabase db) {
        Log.e("DtPodcastProvider", "podcast database corrupt: " + db.getPath());
        new DefaultDatabaseErrorHandler().onCorruption(db);
        DtPodcastProvider.dbHelper = null;
    }
}
