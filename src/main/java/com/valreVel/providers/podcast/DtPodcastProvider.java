/*
 * Serves the podcast SQLite database through "dtpodcast" content URIs. A static UriMatcher turns
 * each path into a match code, and query, insert, bulkInsert, update, delete and openFile use that
 * code to pick a table or view, an id filter and extra selection clauses. Database work in these
 * methods runs under the static dbLock and goes through one shared SQLiteOpenHelper, which
 * getDatabaseHelper creates lazily and reset discards. Writes queue changed URIs into pendingUris
 * and post a delayed message to a worker handler on its own looper thread, and deleting search
 * history posts a delayed cleanup message the same way. Deleting or inserting episode rows also
 * removes episode files on disk.
 */
package com.valreVel.providers.podcast;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valreVel.helpers.PodcastHelper;
import com.valreVel.podcast.DirectoryCursors;
import com.valreVel.providers.podcast.contract.EpisodeUris;
import com.valreVel.providers.podcast.contract.NotificationUris;
import com.valreVel.providers.podcast.contract.PodcastRelationUris;
import com.valreVel.providers.podcast.contract.PodcastUris;
import com.valreVel.providers.podcast.contract.SubscriptionUris;
import com.valreVel.util.CardIdUtils;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.NamedHandlerThread;
import com.valreVel.util.SearchTitleMatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class DtPodcastProvider extends ContentProvider {
    /**
     * Names of tables and views. query and openFile read the *Detail views for podcasts, episodes
     * and directory results, while insert, bulkInsert, update and delete write the matching plain
     * tables (see getTableNameFor).
     */
    static final String TABLE_SUBSCRIPTION = "Subscription";
    static final String TABLE_PODCAST = "Podcast";
    static final String VIEW_PODCAST_DETAIL = "PodcastDetail";
    static final String TABLE_EPISODE = "Episode";
    static final String TABLE_CATEGORY = "Category";
    static final String VIEW_EPISODE_DETAIL = "EpisodeDetail";
    static final String TABLE_SEARCH_HISTORY = "SearchHistory";
    static final String TABLE_RELATED_PODCASTS = "RelatedPodcasts";
    static final String TABLE_SEARCH_RESULT = "SearchResult";
    static final String VIEW_SEARCH_RESULT_DETAIL = "SearchResultDetail";
    static final String TABLE_PROPERTY_RECORD = "PropertyRecord";

    /**
     * One process-wide lock, shared by every provider instance, around dbHelper and around each
     * database call in this class. It is reentrant, so a thread that already holds it can take it
     * again without blocking.
     */
    public static final ReentrantLock dbLock = new DbLock();
    /**
     * Shared helper that getDatabaseHelper creates lazily and reset closes and clears. Because it
     * is static, every provider instance uses the same one.
     */
    static SQLiteOpenHelper dbHelper = null;
    static boolean initialized = false;
    private static final UriMatcher uriMatcher;
    private PodcastHelper helper = null;
    /**
     * Registered in onCreate for ACTION_MEDIA_SCANNER_FINISHED broadcasts.
     */
    private BroadcastReceiver mediaScanReceiver = new MediaScanReceiver(this);

    /**
     * Match codes that uriMatcher returns for the registered paths. They only need to be distinct,
     * and the switch statements below branch on them.
     */
    private static final int PODCASTS = 1;
    private static final int PODCAST = 2;
    private static final int EPISODES = 3;
    private static final int EPISODE = 4;
    private static final int EPISODES_BY_PODCAST = 9;
    private static final int SUBSCRIPTIONS = 5;
    private static final int SUBSCRIPTION = 6;
    private static final int SUBSCRIPTIONS_BY_PODCAST = 7;
    private static final int EPISODE_SEARCH = 8;
    private static final int SUBSCRIPTION_EXIST = 10;
    private static final int PODCASTS_BY_SUBSCRIPTION = 11;
    private static final int PODCASTS_BY_DOWNLOADS = 12;
    private static final int RELATED_PODCASTS = 13;
    private static final int RELATED_PODCAST = 14;
    private static final int CATEGORY = 15;
    private static final int DIRECTORY = 16;
    private static final int SEARCH_HISTORY = 17;
    private static final int SEARCH_HISTORY_ITEM = 18;
    private static final int PROPERTY_FOR_KEY = 19;
    static final int BACKUP = 501;
    final static int RESTORE = 502;

    public static final String[] categoryProjection = new String[] {
        "CategoryId"
    };

    /**
     * Delay in milliseconds before the cleanup message is handled. scheduleCleanup restarts this
     * delay on every call, so several calls in quick succession lead to a single cleanup message.
     */
    final static private long CLEANUP_DELAY = 500;

    /**
     * Background looper thread created along with the provider; workerHandler is bound to its
     * looper and receives the delayed cleanup and notification messages.
     */
    NamedHandlerThread workerThread = new NamedHandlerThread("PodcastProviderWorker");
    WorkerHandler workerHandler = new WorkerHandler(this, workerThread.getLooper());

    /**
     * Message codes posted to workerHandler: MESSAGE_CLEANUP by scheduleCleanup,
     * MESSAGE_NOTIFY_URIS by queueUriNotification.
     */
    final static int MESSAGE_CLEANUP = 3;
    final static int MESSAGE_NOTIFY_URIS = 2;

    /**
     * Two-slot scratch array that applyTitlePrefix reuses on every call. After a match, slot 0 is
     * written as TitlePrefix and slot 1 as the new Title. It is only used while dbLock is held.
     */
    String[] titlePrefixes = new String[2];
    /**
     * Returns the shared helper and, on the first call, creates it for the file
     * DtPodcastDatabase.sqlite3 at schema version 3; on Honeycomb and later a DatabaseCallbacks
     * instance is passed too. Every call in this class is made with dbLock held, which stops two
     * threads from each creating a helper. provider must be non-null only when the helper is
     * created, because requireNonNull throws otherwise.
     */
    public static SQLiteOpenHelper getDatabaseHelper(DtPodcastProvider provider)
    {
        if (dbHelper == null)
        {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                DatabaseCallbacks callback = new DatabaseCallbacks( Objects.requireNonNull (provider));
                dbHelper = new PodcastDatabaseHelper( Objects.requireNonNull (provider), provider.getContext(), "DtPodcastDatabase.sqlite3", null, 3, callback);
            }
            else
            {
                dbHelper = new PodcastDatabaseHelper( Objects.requireNonNull(provider), provider.getContext(), "DtPodcastDatabase.sqlite3", null, 3);
            }
        }
        return dbHelper;
    }

    /**
     * Drops the shared helper, so that the next access opens the database file again (after
     * the file was deleted).
     */
    public static void reset()
    {
        // Taking dbLock first means the close waits until any database call in this class has
        // released the lock, so such a call doesn't find its helper closed under it.
        dbLock.lock();
        try
        {
            if (dbHelper != null)
            {
                dbHelper.close();
                dbHelper = null;
            }
        }
        finally
        {
            dbLock.unlock();
        }
    }

    /**
     * Returns the table or view that query and openFile read from.
     */
    private String getTableName(int match)
    {
        return getTableNameFor(match,false);
    }

    /**
     * Returns the base table that insert, bulkInsert, update and delete write to.
     */
    private String getPrimaryTableName(int match)
    {
        return getTableNameFor(match,true);
    }

    /**
     * Maps a match code to a table name. With primary true it gives the base table, otherwise the
     * Detail view for podcast, episode and directory codes. Subscription, relation, category,
     * history and property codes map to the same table either way. Any other code, including
     * BACKUP, RESTORE and UriMatcher.NO_MATCH, returns null; insert, bulkInsert, update, delete
     * and the default branch of query then throw IllegalStateException.
     */
    private String getTableNameFor(int match,boolean primary)
    {
        String targetTable = null;
        switch (match)
        {
            case PODCASTS_BY_SUBSCRIPTION:
            case PODCASTS_BY_DOWNLOADS:
            case PODCASTS:
                targetTable = primary ? TABLE_PODCAST : VIEW_PODCAST_DETAIL;
                break;
            case PODCAST:
                targetTable = primary ? TABLE_PODCAST : VIEW_PODCAST_DETAIL;
                break;
            case EPISODE_SEARCH:
                targetTable = primary ?  TABLE_EPISODE : VIEW_EPISODE_DETAIL;
                break;
            case EPISODE:
            case EPISODES_BY_PODCAST:
            case EPISODES:
                targetTable = primary ?  TABLE_EPISODE : VIEW_EPISODE_DETAIL;
                break;
            case SUBSCRIPTION:
            case SUBSCRIPTIONS_BY_PODCAST:
            case SUBSCRIPTIONS:
            case SUBSCRIPTION_EXIST:
                targetTable = TABLE_SUBSCRIPTION;
                break;
            case RELATED_PODCASTS:
            case RELATED_PODCAST:
                targetTable = TABLE_RELATED_PODCASTS;
                break;
            case CATEGORY:
                targetTable = TABLE_CATEGORY;
                break;
            case SEARCH_HISTORY:
            case SEARCH_HISTORY_ITEM:
                targetTable = TABLE_SEARCH_HISTORY;
                break;
            case DIRECTORY:
                targetTable = primary ? TABLE_SEARCH_RESULT : VIEW_SEARCH_RESULT_DETAIL;
                break;
            case PROPERTY_FOR_KEY:
                targetTable = TABLE_PROPERTY_RECORD;
                break;
        }
        return targetTable;
    }

    // register the URIs handled by this provider
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("dtpodcast", "podcasts", PODCASTS);
        uriMatcher.addURI("dtpodcast", "podcasts/subscribed", PODCASTS_BY_SUBSCRIPTION);
        uriMatcher.addURI("dtpodcast", "podcasts/downloaded", PODCASTS_BY_DOWNLOADS);
        uriMatcher.addURI("dtpodcast", "podcast/#", PODCAST);
        uriMatcher.addURI("dtpodcast", "episodes", EPISODES);
        uriMatcher.addURI("dtpodcast", "episode/#", EPISODE);
        uriMatcher.addURI("dtpodcast", "podcast/#/episodes", EPISODES_BY_PODCAST);
        uriMatcher.addURI("dtpodcast", "subscriptions", SUBSCRIPTIONS);
        // query checks whether the last path segment is "exist" and returns null when the database
        // file is missing, so this path serves as an existence probe.
        uriMatcher.addURI("dtpodcast", "subscription/exist", SUBSCRIPTION_EXIST);
        uriMatcher.addURI("dtpodcast", "subscription/#", SUBSCRIPTION);
        uriMatcher.addURI("dtpodcast", "podcast/#/subscriptions", SUBSCRIPTIONS_BY_PODCAST);
        uriMatcher.addURI("dtpodcast", "episode/search", EPISODE_SEARCH);
        // Four patterns map to EPISODE_SEARCH: the bare path, a free-text term, and the
        // SearchManager suggestion path with or without a trailing query.
        uriMatcher.addURI("dtpodcast", "episode/search/*", EPISODE_SEARCH);
        uriMatcher.addURI("dtpodcast", "episode/search/" + SearchManager.SUGGEST_URI_PATH_QUERY, EPISODE_SEARCH);
        uriMatcher.addURI("dtpodcast", "episode/search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", EPISODE_SEARCH);
        uriMatcher.addURI("dtpodcast", "backup", BACKUP);
        uriMatcher.addURI("dtpodcast", "restore", RESTORE);
        uriMatcher.addURI("dtpodcast", "directory/categories", CATEGORY);
        uriMatcher.addURI("dtpodcast", "directory", DIRECTORY);
        uriMatcher.addURI("dtpodcast", "searchhistory/#",SEARCH_HISTORY_ITEM);
        uriMatcher.addURI("dtpodcast", "searchhistory",SEARCH_HISTORY);
        // The * segment carries the property key. query and update turn it into a Key filter
        // through addKeyFilter.
        uriMatcher.addURI("dtpodcast", "propertyforkey", PROPERTY_FOR_KEY);
        uriMatcher.addURI("dtpodcast", "propertyforkey/*", PROPERTY_FOR_KEY);
        uriMatcher.addURI("dtpodcast", "relatedpodcasts", RELATED_PODCASTS);
        uriMatcher.addURI("dtpodcast", "relatedpodcasts/#", RELATED_PODCAST);
    }

    /**
     * Reads path segment 1 as the id for the codes whose pattern has # in that position; for
     * example podcast/42/episodes gives 42. Every other code returns null, and the selection
     * builders take null as "no id filter". The # in UriMatcher only accepts digits, but a value
     * beyond the long range still makes Long.parseLong throw NumberFormatException.
     */
    private Long parseIdFromUri(int match, Uri uri)
    {
        Long id = null;

        switch(match)
        {
            case SEARCH_HISTORY_ITEM:
            case RELATED_PODCAST:
            case EPISODES_BY_PODCAST:
            case SUBSCRIPTIONS_BY_PODCAST:
            case EPISODE:
            case SUBSCRIPTION:
            case PODCAST:
                id = Long.parseLong(uri.getPathSegments().get(1));
                break;
        }
        return id;
    }


    /**
     * Drops any cleanup message still pending and posts a new one CLEANUP_DELAY ms ahead. As a
     * result, calls less than 500 ms apart collapse into one cleanup.
     */
    final void scheduleCleanup() {
        Message cleanup = workerHandler.obtainMessage(MESSAGE_CLEANUP);
        // The new message is obtained before removeMessages runs, but it isn't in the queue yet,
        // so the removal doesn't affect it.
        workerHandler.removeMessages(MESSAGE_CLEANUP);
        workerHandler.sendMessageDelayed(cleanup, CLEANUP_DELAY);
    }

    /**
     * Deletes podcasts that nothing refers to any more. A row is orphaned when its subscription,
     * downloaded and downloading counts are all zero or less, its search-result count is zero and
     * it isn't featured. For each orphan it queues notifications for the podcast and each of its
     * episodes, then deletes its episodes and subscriptions. After the loop it deletes every
     * orphan with the same filter. The whole pass holds dbLock; a SQLiteException is logged and
     * ends the pass.
     */
    final void cleanOrphanPodcasts()
    {
        Log.d("DtPodcastProvider", "cleaning podcasts table");
        long start = System.currentTimeMillis();
        Log.d("DtPodcastProvider", "waiting for lock");
        dbLock.lock();
        Log.d("DtPodcastProvider", "inside db lock");
        try {
            SQLiteDatabase dbHandle = getDatabaseHelper(this).getWritableDatabase();
            String[] idProjection = new String[] {BaseColumns._ID};
            String[] podcastProjection = new String[] {BaseColumns._ID, "SubscriptionCount", "DownloadedCount", "DownloadingCount", "SearchResultCount"};

            // Example: a podcast with SubscriptionCount 0, DownloadedCount 0, DownloadingCount 0,
            // SearchResultCount 0 and Featured 0 matches; a DownloadingCount of 1 on its own is
            // enough to keep it.
            String podcastOrphanFilter = "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0";

            String[] podcastIdSelectionArgs = new String[1];

            String selectionString = podcastOrphanFilter;
            Log.d("DtPodcastProvider", "Querying podcasts: " + selectionString);
            Cursor remoteCursor = dbHandle.query(VIEW_PODCAST_DETAIL, podcastProjection, selectionString, null, null,null, null);

            int episodesRemoved = 0;
            int podcastsRemoved = 0;
            int subscriptionsRemoved = 0;
            if(remoteCursor != null)
            {
                // Taken from the cursor count before anything is deleted, so this is the number of
                // podcasts selected. It is only used in the log line.
                podcastsRemoved = remoteCursor.getCount();
                while(remoteCursor.moveToNext())
                {
                    Log.d("DtPodcastProvider", "PODCAST: " + remoteCursor.getLong(0) + ", " + remoteCursor.getInt(1) + ", " + remoteCursor.getInt(2) + ", " + remoteCursor.getInt(3) + ", " + remoteCursor.getInt(4));
                    Uri podcastUri = PodcastUris.forId(remoteCursor.getLong(0));
                    queueUriNotification(podcastUri,null);

                    // The one-element argument array is reused for each podcast id in turn.
                    podcastIdSelectionArgs[0] = String.valueOf(remoteCursor.getLong(0));
                    Cursor episodeCursor = dbHandle.query(VIEW_EPISODE_DETAIL, idProjection, "PodcastId=?", podcastIdSelectionArgs, null, null, null);
                    if(episodeCursor != null)
                    {
                        while(episodeCursor.moveToNext())
                        {
                            Uri episodeUri = EpisodeUris.forId(episodeCursor.getLong(0));
                            queueUriNotification(episodeUri,null);
                            ++episodesRemoved;
                        }
                        episodeCursor.close();
                    }
                    // A podcast's episodes and subscriptions are deleted inside the loop, before
                    // the podcast rows themselves are removed.
                    dbHandle.delete(VIEW_EPISODE_DETAIL, "PodcastId=?", podcastIdSelectionArgs);
                    subscriptionsRemoved += dbHandle.delete(TABLE_SUBSCRIPTION, "PodcastId=?", podcastIdSelectionArgs);
                    if(subscriptionsRemoved > 0)
                    {
                        Log.d("DtPodcastProvider", "***********WARNING: A PODCAST WAS DELETED WHILE STILL HAVING ACTIVE SUBSCRIPTIONS");
                    }

                }
                remoteCursor.close();
                // This removes rows by the same filter text, not by the ids read above. Holding
                // dbLock since the query keeps other writes from this class out in between, so
                // both steps see the same rows.
                dbHandle.delete(VIEW_PODCAST_DETAIL, selectionString,  null);
            }

            Log.d("DtPodcastProvider", "CLEANED PODCAST TABLE IN: " + (System.currentTimeMillis() - start) + "ms removed " + podcastsRemoved + " podcasts, " + episodesRemoved + " episodes and " + subscriptionsRemoved + " subscriptions");
        } catch (SQLiteException e) {
            Log.e("DtPodcastProvider", "Unable to open DB to clean podcasts table");
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Deletes rows from the base table of the URI; podcast URIs are rejected. When the path has an
     * id, it narrows the caller's selection. Files of matched episode rows are removed first.
     * After the delete, VACUUM runs if no transaction is open, and change notifications are queued
     * for the URI and its related collections.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = 0;
        int match = uriMatcher.match(uri);
        String table = getPrimaryTableName(match);
        final Long id = parseIdFromUri(match, uri);
        String key = null;

        switch (match)
        {
            case PODCAST:
            case PODCASTS:
                // Within this class, podcast rows are deleted only by cleanOrphanPodcasts.
                throw new IllegalStateException("Podcast rows can not be deleted by clients: " + uri);
            case EPISODES_BY_PODCAST:
                key = "PodcastId = " + id;
                break;
            case SUBSCRIPTIONS_BY_PODCAST:
                key = "PodcastId = " + id;
                break;
            default:
                key = BaseColumns._ID + " = " + id;
                break;
        }

        // Without a path id (for example episodes or searchhistory), the caller's selection is
        // used as given. With one, for example episode/7 and selection S, the selection becomes
        // "_id = 7 AND (S)".
        if (id != null && key != null) {
            if (selection != null) {
                selection = key + " AND (" + selection + ")";
            } else {
                selection = key;
            }
        }

        if (table == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }

        dbLock.lock();
        try
        {
            SQLiteDatabase dbHandle = getDatabaseHelper(this).getWritableDatabase();
            // For episode rows, each matched id is passed to deleteEpisodeFiles before the rows
            // are removed, since the ids can't be read afterwards.
            Cursor c = dbHandle.query(table,new String[]{BaseColumns._ID}, selection, selectionArgs,null, null,null);
            if (c != null) {
                while (c.moveToNext()) {
                    if (TABLE_EPISODE.equals(table)) {
                        deleteEpisodeFiles(c.getLong(0));
                    }
                }
                c.close();
            }

            count = dbHandle.delete(table, selection, selectionArgs);

            Log.d("DtPodcastProvider","DELETED " + count + ", " + uri + ", " + selection);

            if(match == SEARCH_HISTORY)
            {
                scheduleCleanup();
            }

            // SQLite can't VACUUM inside a transaction, so the step is skipped when this delete
            // runs within one, such as a delete issued from applyBatch.
            if(!dbHandle.inTransaction())
            {
                dbHandle.execSQL("VACUUM");
            }
            Log.d("DtPodcastProvider", "After delete, db is " + new File(dbHandle.getPath()).length());
        }
        catch (SQLiteException e)
        {
            Log.e("DtPodcastProvider", "Unable to open DB to do delete " + uri + ", " + selection);
        }
        finally
        {
            dbLock.unlock();
        }

        // Queued after the lock is released, and queued even when nothing was deleted.
        notifyChange(uri, match, true);
        notifyDownloadChange(match, selection, selectionArgs);

        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Runs every operation against this provider inside one transaction under dbLock. The insert,
     * update and delete calls it triggers take the reentrant lock again on the same thread, skip
     * their own VACUUM because a transaction is open, and commit together. A failed operation is
     * logged and leaves a null entry in results, while the others still run.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
    {
        ContentProviderResult[] results = null;
        long start;

        dbLock.lock();
        try
        {
            SQLiteDatabase dbHandle = getDatabaseHelper(this).getWritableDatabase();

            // Apply all operations inside a single transaction
            start = System.currentTimeMillis();
            int numOperations = operations.size();
            dbHandle.beginTransaction();
            try {
                results = new ContentProviderResult[numOperations];
                for (int i = 0; i < numOperations; i++) {
                    try {
                        results[i] = operations.get(i).apply(this, null, 0);
                    } catch (OperationApplicationException e) {
                        Log.v("DtPodcastProvider", "batch op " + i + " failed: ", e);
                    }
                }
                // Marked successful even when some operations failed, so the operations that
                // succeeded are committed.
                dbHandle.setTransactionSuccessful();
                Log.v("DtPodcastProvider", "Queued transaction in: " + (System.currentTimeMillis() - start)
                        + "ms");
            } catch (SQLiteException e) {
                Log.e("DtPodcastProvider", "Unable to open database to apply batch of operations");
            } finally {
                start = System.currentTimeMillis();
                // Commits if setTransactionSuccessful was reached; otherwise, for example after a
                // SQLiteException, it rolls back every operation of the batch.
                dbHandle.endTransaction();
                Log.v("DtPodcastProvider", "Committed transaction in: " + (System.currentTimeMillis() - start)
                        + "ms");
            }
            if(!dbHandle.inTransaction())
            {
                dbHandle.execSQL("VACUUM");
            }
            Log.i("DtPodcastProvider", "After batch, db is " + new File(dbHandle.getPath()).length());
        }
        finally
        {
            dbLock.unlock();
        }

        return results;
    }

    /**
     * For podcast and episode codes, splits a leading prefix off the Title value. When
     * SearchTitleMatcher.matches accepts the title, the rest of the title is written back as Title
     * and the prefix as TitlePrefix, with outTitlePrefix used as scratch. Values without a Title,
     * and all other codes, stay unchanged.
     */
    private void applyTitlePrefix(int match,ContentValues values,String[] outTitlePrefix)
    {
        String titleColumn = null;
        String titlePrefixColumn = null;

        switch(match)
        {
            case PODCAST:
            case PODCASTS:
                titleColumn = "Title";
                titlePrefixColumn = "TitlePrefix";
                break;
            case EPISODES:
            case EPISODE:
                titleColumn = "Title";
                titlePrefixColumn = "TitlePrefix";
                break;
        }
        if(titleColumn != null && titlePrefixColumn != null && values.containsKey(titleColumn))
        {
            String title = values.getAsString(titleColumn);
            if(SearchTitleMatcher.matches(title, outTitlePrefix))
            {
                values.put(titleColumn,outTitlePrefix[1]);
                values.put(titlePrefixColumn,outTitlePrefix[0]);
            }
        }
    }

    /**
     * Inserts every row in one transaction under dbLock and returns how many rows received an id.
     * On the podcasts URI, a SearchId is taken out of each row, and once that row is inserted a
     * SearchResult row links the search id to the new podcast id. Notifications are queued only
     * when at least one row was inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        int count = 0;
        int match = uriMatcher.match(uri);
        String table = getPrimaryTableName(match);

        if (table == null)
        {
            throw new IllegalStateException("No table for Uri " + uri);
        }

        ContentValues subsValues = new ContentValues(2);
        dbLock.lock();

        try
        {
            SQLiteDatabase dbHandle = getDatabaseHelper(this).getWritableDatabase();
            dbHandle.beginTransaction();
            try
            {
                int numValues = values.length;

                for (int i = 0; i < numValues; i++)
                {
                    Long searchId = null;
                    ContentValues cv = values[i];
                    if(match == PODCASTS)
                    {
                        if (cv.containsKey("SearchId"))
                        {
                            // SearchId has to be stored as a Long, because the cast fails for any
                            // other type. It is removed from the caller's ContentValues so that it
                            // isn't written to the podcast table.
                            searchId = (Long)cv.get("SearchId");
                            cv.remove("SearchId");
                        }
                    }
                    applyTitlePrefix(match,cv,titlePrefixes);

                    long id = dbHandle.insert(table, null, cv);
                    // insert returns -1 on failure, so such rows are neither counted nor linked to
                    // a search.
                    if (id >= 0)
                    {
                        ++count;
                        if (searchId != null)
                        {
                            // subsValues is reused for every link row, so it is cleared first.
                            subsValues.clear();
                            subsValues.put("SearchId", searchId);
                            subsValues.put("PodcastId", id);
                            dbHandle.insert(TABLE_SEARCH_RESULT, null, subsValues);
                        }
                    }

                }
                // Reached only if the loop finishes. Otherwise endTransaction rolls back every row
                // from this call.
                dbHandle.setTransactionSuccessful();
            }
            finally
            {
                dbHandle.endTransaction();
            }
        }
        catch (SQLiteException e)
        {
            Log.e("DtPodcastProvider", "Unable to open database to do bulk insert " + uri);
        }
        finally
        {
            Log.d("DtPodcastProvider", "BULKINSERT UNLOCK");
            dbLock.unlock();
        }


        if(count > 0)
        {
            notifyChange(uri, match, true);
            // Each row is checked for a PodcastId so that its podcast URI is notified as well.
            for(ContentValues cv:values)
            {
                notifyRelatedChange(match, cv);
            }
        }

        return count;
    }

    /**
     * Removes an episode's downloaded file and its temporary file, both found through PodcastUris
     * from the episode id. Missing files are skipped, and the result of delete is not checked.
     */
    private void deleteEpisodeFiles(long id)
    {
        File file = new File(PodcastUris.episodeFilePath(getContext(), id));
        if(file.exists())
        {
            file.delete();
        }

        file = new File(PodcastUris.episodeTempPath(getContext(), id));
        if(file.exists())
        {
            file.delete();
        }
    }

    /**
     * Inserts one row into the base table of the URI under dbLock and returns the URI with the new
     * row id appended; for example, inserting on episodes with row id 12 gives .../episodes/12.
     * Returns null when the insert fails or the database can't be opened.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert requested values into the database
        long rowId = -1L;
        Uri rowUri = null;
        int match = uriMatcher.match(uri);
        String table = getPrimaryTableName(match);

        if (table == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }

        dbLock.lock();
        try
        {
            SQLiteDatabase dbHandle = getDatabaseHelper(this).getWritableDatabase();
            applyTitlePrefix(match,values,titlePrefixes);
            rowId = dbHandle.insert(table, null, values);
        }
        catch (SQLiteException e)
        {
            Log.e("DtPodcastProvider", "Unable to open database to do insert " + uri);
        }
        finally
        {
            dbLock.unlock();
        }

        if (rowId != -1L)
        {
            // Removes any episode files already on disk under the new episode's id, so the new row
            // doesn't start with them.
            if(match == EPISODES)
            {
                deleteEpisodeFiles(rowId);
            }
            notifyChange(uri, match, true);
            notifyRelatedChange(match,values);
            rowUri = Uri.withAppendedPath(uri,"" + rowId);
        }

        return rowUri;
    }

    /**
     * Creates a PodcastHelper only when PodcastHelper.isAvailable is true, so helper stays null
     * otherwise, and registers the media-scan receiver on the provider's context. No database is
     * opened here; getDatabaseHelper does that on first access.
     */
    @Override
    public boolean onCreate() {
        if (PodcastHelper.isAvailable()) {
            helper = new PodcastHelper(getContext());
        }

        // Register broadcast receiver
        IntentFilter intentFilter;
        intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        getContext().registerReceiver(mediaScanReceiver, intentFilter);

        return true;
    }

    private Cursor querySearch(
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Joins addition to selection with AND, and a null or empty selection gives addition alone.
     * Nothing is wrapped in parentheses, so normal SQL precedence applies: "a OR b" joined with
     * "c" reads as a OR (b AND c).
     */
    private String appendSelection(String selection,String addition)
    {
        if(selection == null || selection.length() == 0)
        {
            selection = addition;
        }
        else
        {
            selection += " AND " + addition;
        }
        return selection;
    }
    /**
     * Resolves the URI to a view or table and queries it under dbLock. The default branch adds the
     * path id filter, a Key filter for property URIs and the count conditions for the subscribed
     * and downloaded podcast lists. Categories come from DirectoryCursors, and directory results
     * come from the search-result view. The cursor is registered for notifications on the request
     * URI. It is wrapped in a TrackingCursor when tracking is enabled and the query string
     * contains "track".
     */
    @Override
    public Cursor query(
            Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        int match = uriMatcher.match(uri);

        // default comes first in the source, but a switch chooses by value, so the named cases
        // below still take their own branch. An unmatched URI reaches default, gets a null table
        // and throws.
        switch (match) {
            default:
                String tableName = getTableName(match);
                Long id = parseIdFromUri(match,uri);
                selection = buildIdSelection(match, id, selection);
                final String keyFilter = uri.getLastPathSegment();
                if(match == PROPERTY_FOR_KEY)
                {
                    selection = addKeyFilter(keyFilter, selection);
                }
                else if("exist".equals(keyFilter) && !databaseFileExists())
                {
                    return null;
                }

                // Example: podcasts/subscribed with no caller selection queries PodcastDetail with
                // only the count condition, and podcasts/downloaded keeps only rows whose
                // DownloadedCount is above zero.
                if(match == PODCASTS_BY_SUBSCRIPTION)
                {
                    selection = appendSelection(selection,"(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)");
                }
                if(match == PODCASTS_BY_DOWNLOADS)
                {
                    selection = appendSelection(selection,"DownloadedCount> 0");
                }

                if (tableName == null) {
                    throw new IllegalStateException("No table for Uri " + uri);
                }

                dbLock.lock();
                try {
                    SQLiteDatabase dbHandle = getDatabaseHelper(this).getReadableDatabase();
                    c = dbHandle.query(tableName, projection, selection, selectionArgs, null, null,
                            sortOrder);
                } catch (SQLiteException e) {
                    Log.e("DtPodcastProvider", "Unable to open database to do query " + uri + ", " +
                            selection);
                } finally {
                    dbLock.unlock();
                }

                break;
            case CATEGORY:
                // Returned directly, so this cursor gets neither a notification URI nor the
                // tracking wrapper.
                return DirectoryCursors.create();
            case DIRECTORY:
                dbLock.lock();
                try {
                    SQLiteDatabase dbHandle = getDatabaseHelper(this).getReadableDatabase();
                    c = dbHandle.query(VIEW_SEARCH_RESULT_DETAIL, projection, selection, selectionArgs, null, null,
                            null);
                } catch (SQLiteException e) {
                    Log.e("DtPodcastProvider", "Unable to open database to do query directory results");
                } finally {
                    dbLock.unlock();
                }
                break;
            case EPISODE_SEARCH:
                c = querySearch(uri, projection, selection, selectionArgs, sortOrder);

                break;
            // BACKUP and RESTORE produce no cursor, and c stays null.
            case BACKUP:
                backupDatabase();
                break;
           case RESTORE:
                isRestoreSupported();
                break;
        }

        if(c != null)
        {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        String uriQueryValue = uri.getQuery();
        if(DeviceUtils.isTrackingEnabled(getContext()) && uriQueryValue != null && uriQueryValue.contains("track"))
        {
            return new TrackingCursor(this,c,uri);
        }
        else
        {
            return c;
        }


    }

    /**
     * Checks for the database file only when dbLock is free at that moment. If another thread
     * holds the lock, it returns true without checking, so this method never blocks.
     */
    private boolean databaseFileExists()
    {
        boolean fileFound = true;
        if(dbLock.tryLock())
        {
            try
            {
                fileFound = getContext().getDatabasePath("DtPodcastDatabase.sqlite3").exists();
            }
            finally
            {
                dbLock.unlock();
            }
        }
        Log.d("DtPodcastProvider", fileFound ? "DB file exists" : "No DB file found");
        return fileFound;
    }

    public void backupDatabase()
    {
    }

    final boolean isRestoreSupported()
    {
        return false;
    }

    /**
     * URIs waiting for the next notify message, stored as strings so that duplicates collapse.
     * Access here synchronizes on the set itself.
     */
    HashSet<String> pendingUris = new HashSet<String>();

    // Collects the URI and lets the worker send the change notifications after a short delay
    private void queueUriNotification(Uri uri,final ContentObserver selfChange){
        synchronized(pendingUris)
        {
            final String uriString = uri.toString();
            pendingUris.add(uriString);
        }
        // Each call restarts the 250 ms delay, so a burst of changes leads to one notify message
        // covering every URI added in the meantime.
        workerHandler.removeMessages(MESSAGE_NOTIFY_URIS);
        workerHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_URIS,250);
    }

    private void notifyChange(Uri uri, int match, boolean isInsert)
    {
        switch(match)
        {
            case PODCAST:
                queueUriNotification(uri, null);
            case PODCASTS:
                queueUriNotification(PodcastUris.all(), null);
                queueUriNotification(NotificationUris.all(),null);
                break;
            case EPISODE:
            case EPISODES_BY_PODCAST:
                queueUriNotification(uri, null);
            case EPISODES:
                queueUriNotification(EpisodeUris.all(), null);
                queueUriNotification(PodcastUris.all(), null);
                queueUriNotification(NotificationUris.all(),null);
                queueUriNotification(Uri.parse("content://dtpodcast/podcast/"), null);
                break;
            case SUBSCRIPTION:
            case SUBSCRIPTIONS_BY_PODCAST:
                queueUriNotification(uri, null);
            case SUBSCRIPTIONS:
                queueUriNotification(SubscriptionUris.all(), null);
                if(isInsert)
                {
                    queueUriNotification(PodcastUris.all(), null);
                }
                break;
            default:
                // nothing
                break;
        }
    }

    /**
     * For subscription and episode rows, also queues the URI of the podcast named in the row's
     * PodcastId.
     */
    private void notifyRelatedChange(int match,ContentValues cv) {
        switch (match) {
            case SUBSCRIPTIONS:
            case EPISODES:
                if(cv.containsKey("PodcastId"))
                {
                    queueUriNotification(PodcastUris.forId(cv.getAsLong("PodcastId")), null);
                }
                break;

        }
    }

    /**
     * For podcast-list codes, also queues the episode downloads URI.
     */
    private void notifyDownloadChange(int match,String selection,String[] selectionArgs)
    {
        switch(match)
        {
            case PODCASTS:
            case PODCAST:
            case PODCASTS_BY_SUBSCRIPTION:
                queueUriNotification(EpisodeUris.downloads(), null);
                break;
            default:
                break;
        }
    }

    /**
     * Puts an equality test on Key in front of the selection, with the key quoted by
     * sqlEscapeString so a quote inside it can't close the literal; for example the key it's gives
     * Key = 'it''s'. A null key leaves the selection as it was.
     */
    private String addKeyFilter(String key,String selection)
    {
        if(key != null)
        {
            key = "Key = " + DatabaseUtils.sqlEscapeString(key);
            if(selection != null)
            {
                selection = key + " AND (" + selection + ")";
            }
            else
            {
                selection = key;
            }
        }
        return selection;
    }

    /**
     * Turns the path id into a leading filter and wraps the caller's selection in parentheses
     * after AND. The podcast-scoped subscription and episode codes filter on PodcastId, a
     * related-podcast id matches either column of the pair, and every other code filters on _id.
     * Example: relatedpodcasts/5 with selection S becomes (Podcast1Id = 5 OR Podcast2Id = 5) AND
     * (S). A null id returns the selection unchanged.
     */
    private String buildIdSelection(int match,Long id, String selection) {
        if (id != null) {
            String key = null;
            switch(match)
            {
                case SUBSCRIPTIONS_BY_PODCAST:
                    key = "PodcastId = " + id;
                    break;
                case EPISODES_BY_PODCAST:
                    key = "PodcastId = " + id;
                    break;
                case RELATED_PODCAST:
                    key = "(Podcast1Id = " + id + " OR Podcast2Id = " + id + ")";
                    break;
                default:
                    key = "_id==" + id;
                    break;
            }
            if (key != null)
            {
                if (selection != null)
                {
                    selection = key + " AND (" + selection + ")";
                }
                else
                {
                    selection = key;
                }
            }
        }

        return selection;
    }

    /**
     * Updates rows of the base table selected by the path id, the property key and the caller's
     * selection, after splitting a title prefix out of the values. Returns the number of changed
     * rows and queues notifications only when that number is above zero. Updates aren't passed as
     * inserts, so subscription updates don't notify the podcast list.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        long count = 0;
        int match = uriMatcher.match(uri);
        String table = getPrimaryTableName(match);

        final Long id = parseIdFromUri(match, uri);
        selection = buildIdSelection(match, id, selection);

        if(match == PROPERTY_FOR_KEY)
        {
            selection = addKeyFilter(uri.getLastPathSegment(), selection);
        }

        if (table == null) {
            throw new IllegalStateException("No table for Uri " + uri);
        }

        dbLock.lock();
        try
        {
            SQLiteDatabase dbHandle = getDatabaseHelper(this).getReadableDatabase();
            applyTitlePrefix(match,values,titlePrefixes);

            count = dbHandle.update(table, values, selection, selectionArgs);
        }
        catch (SQLiteException e)
        {
            Log.e("DtPodcastProvider", "Unable to open database to do update" + uri + ", " + selection, e);
        }
        finally
        {
            dbLock.unlock();
        }

        if(count > 0)
        {
            notifyChange(uri,match,false);
        }

        return (int)count;
    }

    /**
     * Queries the relation rows of podcastId through the resolver and, for each row, returns the
     * id in the other column. Example: for podcast 3, rows (3,8) and (5,3) give [8, 5], in cursor
     * order.
     */
    static public Long[] getRelatedPodcastIds(ContentResolver cr,long podcastId)
    {
        Uri relatedUri = PodcastRelationUris.forPodcast(podcastId);
        Cursor c = cr.query(relatedUri, null, null, null, null);
        Long[] relatedIds = new Long[c.getCount()];
        int index = 0;
        if(c != null)
        {
            while(c.moveToNext())
            {
                final int id1 = c.getColumnIndex("Podcast1Id");
                final int id2 = c.getColumnIndex("Podcast2Id");
                final long relatedId1 = c.getLong(id1);
                final long relatedId2 = c.getLong(id2);
                Long id = relatedId1 == podcastId ? relatedId2 : relatedId1;
                relatedIds[index++] = id;
            }
            c.close();
        }
        return relatedIds;
    }

    /**
     * Adds a relation row for two different ids, neither of which may be -1, unless id2 is already
     * related to id1; equal ids or -1 throw IllegalStateException. The lookup matches id1 in
     * either column, so a pair stored the other way round is found too. dbLock is held around both
     * the check and the insert.
     */
    static public void insertPodcastRelation(ContentResolver cr, long id1, long id2)
    {
        if(id1 == id2)
        {
            throw new IllegalStateException("Podcast relation cannot be set for podcasts with same id.");
        }
        else if(id1 == -1 || id2 == -1)
        {
            throw new IllegalStateException("Podcast relation cannot be inserted for invalid podcasts Ids.");
        }
        dbLock.lock();
        try
        {
            Long[] relatedIds = getRelatedPodcastIds(cr,id1);
            // Arrays.asList over Long[] compares with Long.equals, so id2 is boxed and matched by
            // value.
            if (!Arrays.asList(relatedIds).contains(id2))
            {
                Uri relatedUri = PodcastRelationUris.all();
                ContentValues cv = new ContentValues();
                cv.put("Podcast1Id",id1);
                cv.put("Podcast2Id",id2);
                cr.insert(relatedUri,cv);
            }
            else
            {
                Log.i("DtPodcastProvider", "insertPodcastsRelation ignored as podcasts relation is already on database");
            }
        }
        finally
        {
            dbLock.unlock();
        }
    }

    /**
     * Reads the Location column of one episode through the resolver. Returns null when the cursor
     * is null or empty, and closes the cursor in both cases.
     */
    static public String getEpisodeLocation(Context ctx, long id)
    {
        String location = null;
        Uri uri = EpisodeUris.forId(id);
        String[] projection = {
                "Location"
        };
        Cursor c = ctx.getContentResolver().query(uri, projection, null, null,
                null);
        if(c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            location = c.getString(c.getColumnIndex("Location"));
        }
        if(c != null)
        {
            c.close();
        }
        return location;
    }

    /**
     * Opens an episode's local file. Only episode/# URIs are served: the Location is looked up in
     * the episode view under dbLock, and that path is opened with mode bits from CardIdUtils. Any
     * other URI, a missing row, a null Location or a missing file returns null rather than
     * throwing FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    {
        ParcelFileDescriptor fdesc = null;
        int match = uriMatcher.match(uri);
        Long id = parseIdFromUri(match, uri);
        String table = getTableName(match);
        Cursor c = null;

        // Try to serve the corresponding local file
        String[] projection = {
                "Location"
        };
        if (match == EPISODE) {
            // The id comes from the # segment and therefore holds only digits, which lets it go
            // straight into the selection text.
            String selection = "_id==" + id;

            try
            {
                dbLock.lock();
                try
                {
                    SQLiteDatabase dbHandle = getDatabaseHelper(this).getReadableDatabase();
                    c = dbHandle.query(table, projection, selection, null, null, null, null);
                }
                catch (SQLiteException e)
                {
                    Log.e("DtPodcastProvider", "Unable to open database to do openFile " + uri);
                }
                finally
                {
                    // The lock is released right after the query; the cursor is read and closed
                    // outside the lock.
                    dbLock.unlock();
                }

                if (c != null && c.moveToFirst()) {
                    int index = c.getColumnIndex("Location");
                    String path = c.getString(index);

                    if (path != null) {
                        try
                        {
                            int modeBits = CardIdUtils.getModeBits(uri, mode);
                            fdesc = ParcelFileDescriptor.open(new File(path),
                                    modeBits);
                        }
                        catch (FileNotFoundException e)
                        {
                            Log.e("DtPodcastProvider", "File not found: " + path, e);
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return fdesc;
    }
}
