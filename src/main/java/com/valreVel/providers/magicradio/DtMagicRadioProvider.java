/*
 * Serves station rows and station-order rows from one SQLite database through content URIs under
 * the "dtmagicradio" authority, and runs database backup and restore when those URIs are queried.
 * Each call matches its URI to a code, maps the code to a table name, and for a "station/#" URI
 * narrows the selection to that row's _id. Every database access takes the static dbLock, and the
 * helper that opens the database is created once and shared statically. After a change, the
 * provider adds the affected URIs to pendingUris and posts a delayed message to a handler on its
 * own worker thread, so changes close together end in a single message.
 */
package com.valreVel.providers.magicradio;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.valreVel.helpers.BackupHelper;
import com.valreVel.helpers.PodcastHelper;
import com.valreVel.providers.magicradio.shared.StationOrderUris;
import com.valreVel.providers.magicradio.shared.StationUris;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.NamedHandlerThread;
import com.valreVel.util.SQLiteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class DtMagicRadioProvider extends ContentProvider {

    /**
     * Built on the first getDatabaseHelper call and then shared by every provider instance in the
     * process.
     */
    static SQLiteOpenHelper databaseHelper = null;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String TAG = "DtMagicRadioProvider";
    /**
     * Stays null when PodcastHelper reports no backup support; backupDb tests this before doing
     * anything.
     */
    private PodcastHelper podcastHelper = null;

    // Static lock shared by every instance; use it in all locations where
    // the db is accessed or opened
    public static final ReentrantLock dbLock = new ReentrantLock() {};

    /**
     * The first call builds the helper with this provider's context, the database file name and
     * schema version 1. Later calls return that same helper whatever provider is passed.
     */
    public static SQLiteOpenHelper getDatabaseHelper(DtMagicRadioProvider provider) {
        if (databaseHelper==null) {
            databaseHelper = new DtMagicRadioDatabaseHelper(Objects.requireNonNull(provider), provider.getContext(), "DtMagicRadioDatabase.sqlite3", null, 1);
        }
        return databaseHelper;
    }

    /**
     * Only delete checks this flag; insert, bulkInsert and update queue notifications whatever its
     * value.
     */
    public static boolean notifyEnabled=false;

    /**
     * The handler below runs on this thread's looper and receives the delayed message 2 that
     * queueUriNotification posts.
     */
    NamedHandlerThread workerThread = new NamedHandlerThread("MagicRadioProviderWorker");
    DtMagicRadioHandler handler = new DtMagicRadioHandler(this, workerThread.getWorkerLooper());

    String[] queryArgs = new String[2];

    /**
     * String forms of changed URIs waiting for the handler; guarded by synchronizing on the set
     * itself. Because it is a set, a URI changed several times within one delay window is held
     * only once.
     */
    HashSet<String> pendingUris = new HashSet<>();

    /**
     * STATIONS and STATION both map to the Station table. Every other code gives null, which makes
     * callers throw IllegalStateException. The write flag does not change the result, so both
     * wrappers below map a code the same way.
     */
    private String resolveTableName(final int uriMatcherResult, boolean write) {
        final String tableName;

        switch (uriMatcherResult) {
            case STATIONS:
            case STATION:
                tableName = "Station";
                break;
            case STATIONS_ORDER_HELPER:
                tableName = "StationOrderHelper";
                break;

            default:
                tableName = null;
                break;
        }
        return tableName;
    }

    private String getTableName(final int uriMatcherResult) {
        return resolveTableName(uriMatcherResult,false);
    }

    private String getWritableTableName(final int uriMatcherResult) {
        return resolveTableName(uriMatcherResult,true);
    }

    private Long parseStationId(int uriMatcherResult, Uri uri) {
        final Long key;
        switch (uriMatcherResult) {
            case STATION:
                key = Long.parseLong(uri.getPathSegments().get(1));
                break;
            default:
                key = null;
        }
        return key;
    }

    final void cleanStationsTable() {
        Log.d(TAG,"cleaning stations table");
        final long t0=System.currentTimeMillis();
        Log.d(TAG, "waiting for lock");
        dbLock.lock();
        Log.d(TAG, "inside db lock");
        dbLock.unlock();
        Log.d(TAG, "db unlocked");
        throw new UnsupportedOperationException();
    }

    /**
     * Codes returned by uriMatcher. PROPERTY_FOR_KEY, BACKUP and RESTORE have no table; query
     * handles BACKUP and RESTORE before it looks up a table.
     */
    private static final int STATIONS = 1;
    private static final int STATION = 2;
    private static final int STATIONS_ORDER_HELPER = 3;
    private static final int PROPERTY_FOR_KEY = 99;
    private static final int BACKUP = 501;
    private static final int RESTORE = 502;

    static {
        // In these patterns '#' matches one numeric segment and '*' matches any one segment. Both
        // propertyforkey forms give the same code.
        uriMatcher.addURI("dtmagicradio", "stations", STATIONS);
        uriMatcher.addURI("dtmagicradio", "station/#", STATION);

        uriMatcher.addURI("dtmagicradio", "stationsOrderHelper", STATIONS_ORDER_HELPER);
        uriMatcher.addURI("dtmagicradio", "propertyforkey", PROPERTY_FOR_KEY);
        uriMatcher.addURI("dtmagicradio", "propertyforkey/*", PROPERTY_FOR_KEY);
        uriMatcher.addURI("dtmagicradio", "backup", BACKUP);
        uriMatcher.addURI("dtmagicradio", "restore", RESTORE);
    }

    /**
     * For key 7 and caller selection "name=?", the selection becomes "_id = 7 AND (name=?)". The
     * parentheses keep an OR in the caller's text from widening the delete past that row. On
     * SQLiteException the error is logged and 0 is returned.
     */
    @Override
    public int delete(final Uri uri, String selection, final String[] selectionArgs) {
        //Error checking to ensure a valid uri is being used
        final int uriMatcherResult = uriMatcher.match(uri);

        final String TABLE_NAME = getWritableTableName(uriMatcherResult);

        final Long key = parseStationId(uriMatcherResult,uri);

        if (key != null)
        {
            selection = "_id = " + key + (selection != null ? " AND (" + selection + ")" : "");
        }

        // Select the correct table
        if (TABLE_NAME == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }
        int numberOfRowsAffected = 0;

        dbLock.lock();
        try {
            SQLiteDatabase db = getDatabaseHelper(this).getWritableDatabase();
            Cursor c = db.query(TABLE_NAME, new String[]{"_id"}, selection, selectionArgs, null, null, null);

            numberOfRowsAffected = db.delete(TABLE_NAME, selection, selectionArgs);

            Log.d(TAG, "Deleted " + numberOfRowsAffected + ", " + uri + ", " + selection);
            // SQLite cannot VACUUM inside a transaction, so the step is skipped when this delete
            // runs as part of applyBatch's transaction. applyBatch then vacuums once after it
            // commits.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
            Log.d(TAG, "After delete, db is " + new File(db.getPath()).length());
        } catch (SQLiteException ex) {
            Log.e(TAG, "Unable to open DB to do delete " + uri + ", " + selection);
        } finally {
            dbLock.unlock();
        }

        // Unlike insert and update, this queues notifications even when no rows were deleted, but
        // only while notifyEnabled is set.
        if (notifyEnabled) {
            notifyUriChanged(uri, uriMatcherResult, true);
            notifyRowsDeleted(uriMatcherResult, selection, selectionArgs);
        }

        return numberOfRowsAffected;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * Each operation calls back into this provider's insert, update or delete on the same thread.
     * Those calls take dbLock again, which the reentrant lock allows, and their writes join the
     * transaction opened here.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {

        //Queue up all the operations...these will be committed in bulk to the database

        //Block all db access while the batch runs
        dbLock.lock();

        ContentProviderResult[] results = null;

        SQLiteDatabase db=null;
        try {

            db = getDatabaseHelper(this).getWritableDatabase();
            long before = System.currentTimeMillis();
            int size = operations.size();
            db.beginTransaction();
            results = new ContentProviderResult[size];
            try {
                // An operation that throws OperationApplicationException leaves a null in its
                // result slot. The remaining operations still run, and the batch still commits.
                for (int i = 0; i < size; i++) {
                    try {
                        ContentProviderOperation operation = operations.get(i);
                        results[i] = operation.apply(this, null, 0);
                    } catch (OperationApplicationException e) {
                        Log.v(TAG, "batch op " + i + " failed: ", e);
                    }
                }

                db.setTransactionSuccessful();
                long after = System.currentTimeMillis();
                Log.v(TAG, "Queued transaction in: " + (after - before) + "ms");
            } catch (SQLiteException ex) {
                Log.e(TAG, "Unable to open database to apply batch of operations");
            } finally {
                before = System.currentTimeMillis();
                db.endTransaction();
                long after = System.currentTimeMillis();
                Log.v(TAG, "Committed transaction in: " + (after - before) + "ms");
            }
            // Runs after endTransaction, so the rows that nested deletes could not vacuum are
            // reclaimed here in one pass.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
            Log.i(TAG, "After batch, db is " + new File(db.getPath()).length());
        } finally {
            dbLock.unlock();
        }
        return results;
    }

    /**
     * All rows go in under one transaction. A row counts as inserted only when insert returns a
     * non-negative row id, since insert returns -1 on error. An empty array inserts nothing,
     * queues no notification and returns 0.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        int uriMatcherResult = uriMatcher.match(uri);

        final String TABLE_NAME = getWritableTableName(uriMatcherResult);

        // Select the correct table
        if (TABLE_NAME == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }

        int rowsInserted = 0;
        ContentValues defaultValues = new ContentValues(2);

        //Block all db access while this happens
        dbLock.lock();
        try {
            SQLiteDatabase db = null;
            try {
                db = getDatabaseHelper(this).getWritableDatabase();
                db.beginTransaction();
                try {
                    for (ContentValues v : values) {
                        long result = db.insert(TABLE_NAME, null, v);
                        if (result >= 0) {
                            rowsInserted++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (SQLiteException ex) {
                Log.e(TAG, "Unable to open database to do bulk insert " + uri);
            }
        } finally {
            Log.d(TAG, "BULKINSERT UNLOCK");
            dbLock.unlock();
        }

        // notifyUriChanged runs once for the whole call rather than once per row.
        if (rowsInserted > 0) {
            notifyUriChanged(uri, uriMatcherResult, true);
            for (ContentValues v : values) {
                notifyRowInserted(uriMatcherResult, v);
            }
        }

        return rowsInserted;
    }

    /**
     * A row id of 12 inserted through ".../stations" returns ".../stations/12". The result is null
     * when insert returns -1 or the database cannot be opened.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        final int uriMatcherResult = uriMatcher.match(uri);

        final String TABLE_NAME = getWritableTableName(uriMatcherResult);

        // Select the correct table
        if (TABLE_NAME == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }

        long rowId = -1;

        dbLock.lock();
        try {
            SQLiteDatabase db = getDatabaseHelper(this)
                    .getWritableDatabase();

            rowId = db.insert(TABLE_NAME, null, values);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Unable to open database to do insert " + uri);
        } finally {
            dbLock.unlock();
        }

        // Check that row is inserted
        if (rowId != -1) {
            notifyUriChanged(uri, uriMatcherResult, true);
            notifyRowInserted(uriMatcherResult, values);
            return Uri.withAppendedPath(uri, "" + rowId);
        } else {
            return null;
        }
    }


    /**
     * The database is not opened here; the first provider call opens it lazily through
     * getDatabaseHelper.
     */
    @Override
    public boolean onCreate() {
        if (PodcastHelper.isBackupSupported()) {
            podcastHelper = new PodcastHelper(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {
        long before=System.currentTimeMillis();
        final int uriMatcherResult = uriMatcher.match(uri);
        Cursor c = null;
        // BACKUP and RESTORE run for their side effects only; c stays null, so the caller gets a
        // null cursor.
        switch (uriMatcherResult) {
            case BACKUP:
                backupDb();
                break;
            case RESTORE:
                restoreDb();
                break;
            default: {
                final String TABLE_NAME = getTableName(uriMatcherResult);
                final Long key = parseStationId(uriMatcherResult,uri);
                selection = buildIdSelection(uriMatcherResult, key, selection);
                String lastPathSegment = uri.getLastPathSegment();
                if (uriMatcherResult==PROPERTY_FOR_KEY) {
                    selection = overrideSelection(lastPathSegment, selection);
                } else if (lastPathSegment != null && lastPathSegment.equals("exist") && !databaseFileExists()) {
                    return null;
                }

                // Select the correct table
                if (TABLE_NAME == null) {
                    throw new IllegalStateException("No table for Uri " + uri);
                }
                dbLock.lock();
                try {
                    SQLiteDatabase db = getDatabaseHelper(this)
                            .getReadableDatabase();

                    // Query the selected table using the arguments passed to the
                    // provider
                    c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                } catch (SQLiteException ex) {
                    Log.e(TAG, "Unable to open database to do query " + uri + ", " + selection);
                } finally {
                    dbLock.unlock();
                }
                break;
            }
        }
        long after=System.currentTimeMillis();
        // getCount makes the cursor run its query, so a failure in the query shows up here and the
        // method returns null instead of throwing to the caller.
        try {
            Log.v(TAG, "Queried for " + uri + ", " + selection + " in " + (after - before) + "ms and got " + (c == null ? "null" : c.getCount()) + " results");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Ties the cursor to the requested URI, so a later change notification for that URI tells
        // the cursor's observers that the data changed.
        if(c!=null) c.setNotificationUri(getContext().getContentResolver(), uri);
        String queryString=uri.getQuery();
        // The cursor is wrapped only in car mode, and only when the URI's query string contains
        // "track".
        if(DeviceUtils.isCarMode(getContext()) && queryString != null && queryString.contains("track")) {
            c=new DtMagicRadioCursor(this,c,uri);
        }
        return c;
    }

    /**
     * If another thread holds dbLock, the check assumes the file exists instead of blocking. A
     * thread that already holds the lock gets it again, because the lock is reentrant.
     */
    private boolean databaseFileExists() {
        boolean result = true;
        // only check the file when the lock is free; otherwise assume it exists
        if(dbLock.tryLock()) {
            try {
                result = getContext().getDatabasePath("DtMagicRadioDatabase.sqlite3").exists();
            } finally {
                dbLock.unlock();
            }
        }
        Log.d(TAG, result ? "DB file exists" : "No DB file found");
        return result;
    }

    /**
     * Each call cancels any pending message 2 and posts a new one 250 ms out. For example, three
     * inserts 100 ms apart produce one message, sent 250 ms after the last insert.
     */
    private void queueUriNotification(final Uri uri, final ContentObserver observer) {
        synchronized(pendingUris) {
            pendingUris.add(uri.toString());
        }
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 250L);
    }

    /**
     * A single station change also marks the full station list changed. A change to the station
     * list also marks the order list changed. Codes without a table queue nothing.
     */
    private void notifyUriChanged(Uri uri, int uriMatcherResult, boolean isInsertDeleteOrBatch) {
        switch (uriMatcherResult) {
            case STATION:
                queueUriNotification(uri, null);
                queueUriNotification(StationUris.getContentUri(), null);
                break;
            case STATIONS:
                queueUriNotification(StationUris.getContentUri(), null);
                queueUriNotification(StationOrderUris.getContentUri(), null);
                break;
            case STATIONS_ORDER_HELPER:
                queueUriNotification(StationOrderUris.getContentUri(), null);
                break;
        }
    }

    private void notifyRowInserted(int uriMatcherResult, ContentValues values) {
    }

    private void notifyRowsDeleted(int uriMatcherResult, String selection, String[] selectionArgs) {
    }

    private String overrideSelection(String lastPathSegment, String selection) {
        return selection;
    }

    /**
     * SQLite accepts "==" as equality. For key 7, a null selection becomes "_id==7", and "a=?"
     * becomes "_id==7 AND (a=?)".
     */
    private String buildIdSelection(int uriMatcherResult, Long key, String selection) {
        if (key != null) {
            String selectionFromId = "_id" + "==" + key;
            selection = selectionFromId != null ? (selection != null ? selectionFromId + " AND (" + selection + ")" : selectionFromId) : selection;
        }
        return selection;
    }

    /**
     * Notifications are queued only when at least one row changed, so an update that matches
     * nothing wakes no observers. On SQLiteException the error is logged and 0 is returned.
     */
    @Override
    public int update(final Uri uri,
                      final ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        final int uriMatcherResult = uriMatcher.match(uri);
        final String TABLE_NAME = getWritableTableName(uriMatcherResult);
        final Long key = parseStationId(uriMatcherResult,uri);
        selection = buildIdSelection(uriMatcherResult, key, selection);
        if (uriMatcherResult==PROPERTY_FOR_KEY) {
            selection = overrideSelection(uri.getLastPathSegment(), selection);
        }

        // Select the correct table
        if (TABLE_NAME == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }
        int result = 0;
        dbLock.lock();
        try {
            SQLiteDatabase db = getDatabaseHelper(this)
                    .getReadableDatabase();

            result = db.update(TABLE_NAME, values, selection, selectionArgs);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Unable to open database to do update" + uri + ", " + selection);
        } finally {
            dbLock.unlock();
        }
        if (result > 0) {
            notifyUriChanged(uri, uriMatcherResult, false);
        }
        return result;
    }

    /**
     * Returns early when the backup helper or SQLite backup support is missing, or when there is
     * no backup path. dbLock is held during the copy so no write lands halfway through it. The
     * platform backup is requested only if the backup file exists afterwards. The logged time
     * includes any wait for the lock.
     */
    public void backupDb() {
        if (podcastHelper == null) {
            Log.e(TAG, "backupDb: backup API not supported!");
            return;
        } else if (!SQLiteUtils.isBackupAvailable()) {
            Log.d(TAG, "backupDb: db backup capability not available");
            return;
        }

        long t0 = System.currentTimeMillis();

        String backup = BackupHelper.getBackupPath(getContext());
        if (backup != null) {

            Log.v(TAG, String.format("backupDb: attempting backup to %s", backup));
            dbLock.lock();
            try {
                SQLiteDatabase db = getDatabaseHelper(this)
                        .getWritableDatabase();
                SQLiteUtils.backupDatabase(db, backup);
            } catch (SQLiteException ex) {
                Log.e(TAG, "backupDb failed", ex);
            } finally {
                dbLock.unlock();
            }

            long t1 = System.currentTimeMillis();
            Log.v(TAG, String.format("backupDb: took %d ms", t1 - t0));
            if (new File(backup).exists()) {
                Log.v(TAG, "Requesting backup...");
                podcastHelper.requestBackup();
            }
        }
    }

    /**
     * Holds dbLock from start to finish, so no other access can reopen the database while its file
     * is replaced.
     */
    private void restoreDb() {
        Log.d(TAG, "Attempting to copy restored db...");

        dbLock.lock();
        try {
            File magicRadioDb = getContext().getDatabasePath("DtMagicRadioDatabase.sqlite3");
            if (magicRadioDb == null) {
                return;
            }
            if (magicRadioDb.exists()) {
                // An existing database is closed first, so the file renamed over it is the one
                // opened next.
                detachDb();
            } else {
                File dir = magicRadioDb.getParentFile();
                if (dir == null || !dir.exists()) {
                    Log.d(TAG, "DB dir does not exist, creating it...");
                    // Creating and then deleting a throwaway database makes the platform create
                    // the databases directory that the rename below moves the file into.
                    SQLiteDatabase tempDb = getContext().openOrCreateDatabase("tempdb", 0, null);
                    getContext().deleteDatabase("tempdb");
                }
            }
            String restoreLocation = BackupHelper.getBackupPath(getContext());
            if (restoreLocation != null) {
                File restore = new File(restoreLocation);
                // renameTo reports failure by returning false rather than throwing, so a failed
                // move is logged and the current database file is left as it is.
                if (restore.renameTo(magicRadioDb)) {
                    Log.d(TAG, "Restored podcast db from backup");
                } else {
                    Log.d(TAG, "Failed to move the restored podcast db");
                }
            }
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * This may open the database only to close it. The shared helper reopens it on its next
     * getWritableDatabase call. Any exception is logged and reported as false.
     */
    private boolean detachDb() {
        Log.d(TAG, "Detaching podcast db...");
        dbLock.lock();
        try {
            try {
                SQLiteDatabase podcast_db = getDatabaseHelper(this).getWritableDatabase();
                if (podcast_db.isOpen()) {
                    podcast_db.close();
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to detach podcast db!", e);
                return false;
            }
        } finally {
            dbLock.unlock();
        }
    }
}
