/*
 * Serves a local SQLite podcast catalog through content URIs. The catalog holds podcasts,
 * episodes, subscriptions, search results, search history, related podcasts and key/value
 * properties. Each URI maps to a match code, which picks a base table for writes and a detail
 * table for reads. Reads and writes to the database are made while holding one lock object, while
 * a background HandlerThread batches change notifications, prunes unreferenced podcasts, queues
 * artwork jobs and pushes data to Firestore. For signed-in premium users, subscriptions and
 * per-episode rating and play positions are mirrored to a per-user Firestore collection, and the
 * snapshot listener classes write remote changes back through the content resolver, tagged so they
 * are not pushed again. A job queue downloads and stores podcast artwork, falling back to the
 * feed's own image URL when the stored one is missing.
 */
package com.valreVel.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.config.Configuration;
import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.cloudPlayer.PremiumUtils;
import com.valreVel.helpers.WebserviceHelper;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore.Episode;
import com.valreVel.providers.NGPodcastStore.Podcast;
import com.valreVel.providers.NGPodcastStore.SearchResults;
import com.valreVel.providers.NGPodcastStore.Subscription;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SQLiteUtils;
import com.valreVel.util.SearchTitleMatcher;
import com.valreVel.util.StringUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * ContentProvider for the NGPodcastStore authority; the static uriMatcher, the lock object, the
 * handler thread and the job manager are shared by every request path below, and onCreate must
 * have run before any of them is used.
 */
public class NGPodcastProvider extends ContentProvider {
    private static final String TAG = "NGPodcastProvider";

    /**
     * Message codes handled by handlerCallback on the provider's HandlerThread; MSG_NOTIFY,
     * MSG_REMOVE_UNUSED and MSG_SAVE_FIREBASE are debounced by removing any queued copy before
     * sending a new one.
     */
    private static final int MSG_NOTIFY = 1;
    private static final int MSG_REMOVE_UNUSED = 2;
    private static final int MSG_REFRESH_ARTWORK = 3;
    private static final int MSG_SAVE_FIREBASE = 4;
    private static final int MSG_APPLY_BATCH = 6;
    private static final int MSG_CLOUD_EPISODE_UPDATE = 7;

    // uri match codes
    private static final int PODCASTS = 1;
    private static final int PODCAST_ID = 2;
    private static final int SUBSCRIBED = 3;
    private static final int DOWNLOADED = 4;
    private static final int SUBSCRIPTION_PODCAST = 5;
    private static final int EPISODES = 6;
    private static final int EPISODE_ID = 7;
    private static final int SUBSCRIPTIONS = 8;
    private static final int SUBSCRIPTION_ID = 9;
    private static final int SUBSCRIPTIONS_WITH_PODCAST = 10;
    private static final int SEARCH_EPISODE = 11;
    private static final int PODCAST_EPISODES = 12;
    private static final int RELATED_PODCASTS = 13;
    private static final int RELATED_PODCASTS_ID = 14;
    private static final int DIRECTORY_CATEGORIES = 15;
    private static final int DIRECTORY = 16;
    private static final int SEARCH_HISTORY = 17;
    private static final int SEARCH_HISTORY_ID = 18;
    private static final int PROPERTY_FOR_KEY = 19;

    public static final Logger log = LoggerFactory.getLogger("NGPodcastProvider");

    /**
     * Created in onCreate; every scheduling method below dereferences it, so none of them may run
     * before the provider has been created.
     */
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    /**
     * URIs waiting for the next MSG_NOTIFY pass, kept as strings so the set drops duplicates; it
     * is filled on caller threads and drained on the handler thread, so all access synchronizes on
     * the set itself.
     */
    public HashSet<String> pendingNotifyUris = new HashSet<>();

    /**
     * Runs DownloadArtworkJob instances; built in onCreate.
     */
    public JobManager jobManager = null;

    /**
     * Executes on handlerThread's looper, so every case runs off the caller's thread and handles
     * one message at a time; returning false for an unknown code lets the Handler fall back to its
     * own handleMessage.
     */
    public Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Context context = getContext();
            switch (msg.what) {
                case MSG_NOTIFY: {
                    ContentResolver resolver = context.getContentResolver();

                    // Holding the set's monitor while notifying keeps scheduleNotify from adding a
                    // URI between the loop and clear(), where it would be dropped without any
                    // notification.
                    synchronized (pendingNotifyUris) {
                        for (String uri : pendingNotifyUris) {
                            Log.d(TAG, "notifyChange: " + uri);
                            resolver.notifyChange(Uri.parse(uri), null);
                        }

                        pendingNotifyUris.clear();
                    }
                    break;
                }

                case MSG_REMOVE_UNUSED: {
                    removeUnusedPodcasts();
                    break;
                }

                case MSG_SAVE_FIREBASE: {
                    syncFromFirebase(context);
                    break;
                }

                case MSG_REFRESH_ARTWORK: {
                    // queue artwork downloads for podcasts that are subscribed, downloaded or downloading
                    String selection = "(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)";
                    // queryColumnMap keys the ImageUri column by podcast id; rows whose ImageUri
                    // is null are skipped and every other matching podcast gets its own job,
                    // whether or not its artwork was saved before.
                    HashMap<Long, String> map = ContentUtils.queryColumnMap(context, Podcast.getPodcastsUri(), "ImageUri", selection, null, null);
                    if (map != null) {
                        for (long podcastId : map.keySet()) {
                            String imageUri = map.get(podcastId);
                            if (imageUri == null) {
                                continue;
                            }

                            DownloadArtworkJob job = new DownloadArtworkJob(podcastId, imageUri);
                            jobManager.addJobInBackground(job);
                        }
                    }
                    break;
                }

                case MSG_APPLY_BATCH: {
                    try {
                        // msg.obj must be the ArrayList of operations; applying them through the
                        // resolver re-enters this provider's applyBatch, so they run in one
                        // transaction, and any failure is only logged.
                        ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>) msg.obj;
                        context.getContentResolver().applyBatch(NGPodcastStore.authority, operations);
                    } catch (Exception e) {
                        log.error("apply error", e);
                    }
                    break;
                }

                case MSG_CLOUD_EPISODE_UPDATE: {
                    // The array is packed by update() as selection, selectionArgs and
                    // ContentValues, in that order; the casts here depend on that layout.
                    Object[] params = (Object[]) msg.obj;
                    String selection = (String) params[0];
                    String[] selectionArgs = (String[]) params[1];
                    ContentValues values = (ContentValues) params[2];
                    pushEpisodeToCloud(selection, selectionArgs, values);
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }
    };

    /**
     * Debounces notifications: each call cancels the queued MSG_NOTIFY and requeues it 250 ms out,
     * so a burst of writes yields one notifyChange per distinct URI once 250 ms pass with no
     * further call. Example: three updates to podcasts/5 within 100 ms produce a single
     * notification for podcasts/5 about 250 ms after the third.
     */
    public final void scheduleNotify(Uri uri) {
        synchronized (pendingNotifyUris) {
            String uriStr = uri.toString();
            if (!pendingNotifyUris.contains(uriStr)) {
                pendingNotifyUris.add(uriStr);
            }
        }

        handler.removeMessages(MSG_NOTIFY);
        handler.sendEmptyMessageDelayed(MSG_NOTIFY, 250);
    }

    /**
     * Same debounce as scheduleNotify with a 500 ms delay, so removeUnusedPodcasts runs once after
     * the last call in a burst.
     */
    public final void scheduleCleanup() {
        handler.removeMessages(MSG_REMOVE_UNUSED);
        handler.sendEmptyMessageDelayed(MSG_REMOVE_UNUSED, 500);
    }

    // we delete the firebase podcast when a subscription is removed
    public final void deleteFirebasePodcast(SQLiteDatabase db, long podcastId) {
        if (!PremiumUtils.isPremium(getContext())) {
            return;
        }

        // don't bother if not logged in
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }

        // A missing Podcast row, a null FeedUrl or a failed query all yield null here.
        String feedUrl = getFeedUrl(db, podcastId);
        if (feedUrl == null) {
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Matches on the feed_url field rather than on the document id, so every document holding
        // that URL is deleted, whatever its id.
        firestore.collection("users").document(user.getUid()).collection("podcasts").whereEqualTo("feed_url", feedUrl).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot qs = task.getResult();
                    if (qs == null) {
                        return;
                    }

                    if (!qs.isEmpty()) {
                        List<DocumentSnapshot> snapshots = qs.getDocuments();

                        for (DocumentSnapshot snap : snapshots) {
                            // Each document is deleted with its own request; a failure on one is
                            // logged and does not stop the others.
                            snap.getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.d(TAG, "podcast deleted");
                                    } else {
                                        Log.e(TAG, "error deleting podcast", task.getException());
                                    }
                                }
                            });
                        }
                    }
                } else {
                    Log.e(TAG, "error getting podcast", task.getException());
                }
            }
        });
    }

    /**
     * Adds a Firestore document for feedUrl only when no document with that feed_url exists, so
     * repeated calls from syncFromFirebase and from subscription inserts leave a single document.
     * It returns at once for non-premium or signed-out users, because getUserPodcastsCollection
     * yields null then.
     */
    public final void savePodcastToFirebase(long podcastId, final String feedUrl) {
        CollectionReference col = getUserPodcastsCollection(getContext());
        if (col == null) {
            return;
        }

        col.whereEqualTo("feed_url", feedUrl).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot qs = task.getResult();
                    if (qs == null) {
                        return;
                    }

                    if (qs.isEmpty()) {
                        // not found
                        Map<String, Object> data = new HashMap<>();
                        data.put("feed_url", feedUrl);

                        // The document id is the hex digest of the feed URL; pushEpisodeToCloud
                        // and PodcastListener derive the same id from the same URL, so all three
                        // must keep using the same digest.
                        String docName = CryptoUtils.digestStringHex(feedUrl);

                        col.document(docName).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.e(TAG, "error saving podcast", task.getException());
                                }
                            }
                        });
                    }
                } else {
                    Log.e(TAG, "error getting podcast", task.getException());
                }
            }
        });
    }

    /**
     * Called from insertRow while the lock is held, so the feed URL is read straight from db
     * rather than through the resolver; the premium and sign-in checks are made again inside
     * savePodcastToFirebase.
     */
    public final void syncPodcastToFirebase(SQLiteDatabase db, long podcastId) {
        if (!PremiumUtils.isPremium(getContext())) {
            return;
        }

        // don't bother if not logged in
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }

        String feedUrl = getFeedUrl(db, podcastId);
        if (feedUrl == null) {
            return;
        }

        savePodcastToFirebase(podcastId, feedUrl);
    }

    /**
     * Runs on the handler thread through MSG_CLOUD_EPISODE_UPDATE. Only three play-state columns
     * are mirrored, under short keys: Rating as r, LastPlayPosition as l and FurthestPlayPosition
     * as f, and EpisodeListener reads the same keys back. Example: values {Rating=4, Title=x}
     * produce {r=4, u=<episode source uri>}, and Title is ignored.
     */
    public final void pushEpisodeToCloud(String whereClause, String[] args, ContentValues values) {
        Context context = getContext();

        boolean hasCloudValues = false;

        CollectionReference col = getUserPodcastsCollection(context);
        if (col == null) {
            return;
        }

        Map<String, Object> epData = new HashMap<>();

        if (values.containsKey("Rating")) {
            hasCloudValues = true;
            epData.put("r", values.getAsInteger("Rating"));
        }

        if (values.containsKey("LastPlayPosition")) {
            hasCloudValues = true;
            epData.put("l", values.getAsLong("LastPlayPosition"));
        }

        if (values.containsKey("FurthestPlayPosition")) {
            hasCloudValues = true;
            epData.put("f", values.getAsLong("FurthestPlayPosition"));
        }

        // An update that touches none of the mirrored columns sends nothing and skips the queries
        // below.
        if (!hasCloudValues) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            // whereClause and args are the combined selection built in update(), so this query
            // selects the same episode rows that were just written; the resolver call takes the
            // provider lock for its own duration.
            cursor = resolver.query(Episode.contentUri,
                    new String[]{"SourceUri", "PodcastId"},
                    whereClause, args, null);
            // Only the first matching episode is mirrored, even when the update touched several
            // rows.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            long podcastId = cursor.getLong(1);

            // don't save the episode if not subscribed
            if (ContentUtils.getCount(context, Subscription.getPodcastSubscriptionsUri(podcastId)) == 0) {
                return;
            }

            String sourceUri = cursor.getString(0);

            Cursor podcastCursor = null;
            try {
                podcastCursor = resolver.query(Podcast.getPodcastUri(podcastId), new String[]{"FeedUrl"}, null, null, null);
                if (podcastCursor != null && podcastCursor.moveToFirst()) {
                    String feedUrl = podcastCursor.getString(0);
                    epData.put("u", sourceUri);
                    // SetOptions.merge() writes only the keys present in epData, so a write
                    // carrying just l keeps the r and f values already stored in the episode
                    // document.
                    col.document(CryptoUtils.digestStringHex(feedUrl)).collection("episodes").document(CryptoUtils.digestStringHex(sourceUri)).set(epData, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                log.error("error saving episode", task.getException());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                log.error("error querying podcast", e);
            } finally {
                MiscUtils.closeCursor(podcastCursor);
            }
        } catch (Exception e) {
            log.error("error querying episode", e);
        } finally {
            MiscUtils.closeCursor(cursor);
        }
    }

    // runs updates, etc. in a single transaction
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // The operations call back into insert, update and delete, which lock on the same object;
        // Java monitors are reentrant, so the same thread passes through. Any exception ends the
        // transaction without setTransactionSuccessful, which rolls back every operation, and the
        // method then returns null instead of partial results.
        synchronized (lock) {
            SQLiteDatabase db = getWritableDb();
            if (db == null) {
                return null;
            }

            ContentProviderResult[] results = null;

            db.beginTransaction();
            try {
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "applyBatch error", e);
            } finally {
                db.endTransaction();
            }

            return results;
        }
    }

    /**
     * Inserts all rows in one transaction under the lock. A row whose insert returns -1 is skipped
     * and not counted, and an exception rolls back the whole transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDb();
            if (db == null) {
                return 0;
            }

            int inserted = 0;

            db.beginTransaction();
            try {
                for (ContentValues value : values) {
                    if (insertRow(db, uri, value) != null) {
                        inserted++;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "bulkInsert error", e);
            } finally {
                db.endTransaction();
            }

            return inserted;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A URI that matches nothing yields -1, and getBaseTable then throws IllegalStateException
        // to the caller.
        int match = uriMatcher.match(uri);

        switch (match) {
            // Podcast rows cannot be deleted through the provider; removeUnusedPodcasts removes
            // them internally once nothing references them.
            case PODCASTS:
            case PODCAST_ID: {
                throw new UnsupportedOperationException("delete not supported for: " + uri);
            }
        }

        String table = getBaseTable(match);

        // The id from the path is combined with the caller's selection. Example: deleting
        // subscriptions/9 with selection "PodcastId=3" runs "_id==9 AND (PodcastId=3)".
        String whereClause = buildIdSelection(uri, match);
        if (whereClause != null) {
            if (selection == null) {
                selection = whereClause;
            } else {
                selection = whereClause + " AND (" + selection + ")";
            }
        }

        int count = 0;
        ArrayList<String> artworkPaths = null;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDb();
            if (db == null) {
                return 0;
            }

            // collect the artwork files of the podcasts being deleted
            if (match == PODCASTS || match == PODCAST_ID) {
                Cursor cursor = null;

                try {
                    String detailTable = getDetailTable(match);
                    cursor = db.query(detailTable, new String[]{"ArtworkPath"}, selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        artworkPaths = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            if (!cursor.isNull(0)) {
                                artworkPaths.add(cursor.getString(0));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error deleting images", e);
                } finally {
                    MiscUtils.closeCursor(cursor);
                }
            } else if (match == SUBSCRIPTION_PODCAST) {
                // For podcasts/<id>/subscriptions the podcast id is path segment 1; the remote
                // document is removed while the lock is held, just before the local subscription
                // rows are deleted.
                long podcastId = Long.parseLong(uri.getPathSegments().get(1));
                deleteFirebasePodcast(db, podcastId);
            }

            count = db.delete(table, selection, selectionArgs);
            Log.d(TAG, "deleted " + count + " rows from " + table + ": " + selection);
        }

        // Notifications and file removal happen only when rows were actually deleted, and they run
        // after the lock has been released.
        if (count > 0) {
            // After a search history delete, a cleanup pass is queued so removeUnusedPodcasts
            // re-evaluates which podcasts are still referenced.
            if (match == SEARCH_HISTORY) {
                scheduleCleanup();
            }

            if (artworkPaths != null) {
                for (String artworkPath : artworkPaths) {
                    FileUtils.deletePath(artworkPath);
                }
            }

            notifyChanged(uri, match, true);
            notifyEpisodeChanged(match, selection, selectionArgs);
        }

        return count;
    }

    /**
     * No MIME types are reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Single-row insert under the lock; any exception from insertRow, including the
     * IllegalStateException for an unknown URI, is logged and becomes a null result.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDb();
            if (db == null) {
                return null;
            }

            try {
                insertUri = insertRow(db, uri, values);
            } catch (Exception e) {
                Log.e(TAG, "insert error", e);
            }
        }

        return insertUri;
    }

    /**
     * Only sets up the worker thread and the job queue; the database is opened lazily on first
     * access through getDbHelper.
     */
    @Override
    public boolean onCreate() {
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), handlerCallback);

        // One to three consumer threads, a load factor of three jobs per consumer before another
        // consumer is started, and idle consumers kept alive for 120 seconds.
        Configuration.Builder jobManagerBuilder = new Configuration.Builder(getContext()).minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120);
        jobManager = new JobManager(jobManagerBuilder.build());

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    /**
     * Guards every SQLiteDatabase access and the shared titleParts buffer; binder calls and
     * handler-thread work both synchronize on it.
     */
    public Object lock = new Object();

    /**
     * Created on first use by getDbHelper.
     */
    public SQLiteOpenHelper dbHelper = null;

    /**
     * Inner, non-static class because onOpen and onUpgrade use the provider's handler; the
     * database file is opened at schema version 5.
     */
    public class PodcastSQLiteOpenHelper extends SQLiteOpenHelper {
        public Context context;

        public PodcastSQLiteOpenHelper(Context context, DatabaseErrorHandler errorHandler) {
            super(context, "DtPodcastDatabase.sqlite3", null, 5, errorHandler);
            this.context = context;
        }

        /**
         * Builds the schema from the bundled asset. A failed script throws, so SQLiteOpenHelper
         * rolls back the creation transaction, and openDatabase catches the exception and returns
         * null.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate called");
            if (!SQLiteUtils.executeSqlAsset(context, db, "sql/podcast_v1.sql")) {
                throw new SQLiteException("could not create db from schema file");
            }
        }

        /**
         * Overridden as a no-op so that opening a file whose version is newer than 5 does not
         * throw, as the default implementation would.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Runs on every open, after onCreate or onUpgrade, so each step here must be repeatable.
         * Missing columns are added, the schema asset is run again and must succeed against an
         * existing schema, and a cleanup pass is queued.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d(TAG, "onOpen called");
            SQLiteUtils.addColumnIfMissing(db, "Podcast", "NextUpdate", "DATETIME");
            SQLiteUtils.addColumnIfMissing(db, "Podcast", "ArtworkPath", "TEXT");

            if (!SQLiteUtils.executeSqlAsset(context, db, "sql/podcast_v1.sql")) {
                throw new SQLiteException("could not refresh db schema");
            }

            // remove UNIQUE constraint on Episode.SourceUri
            if (SQLiteUtils.columnHasConstraint(db, "Episode", "SourceUri", "UNIQUE")) {
                // SQLite cannot drop a constraint in place, so the table is rebuilt. The column
                // list between the first '(' and the last ')' of the stored CREATE statement is
                // copied, and the replacement only takes effect when the definition reads exactly
                // "SourceUri TEXT NOT NULL UNIQUE".
                String oldSql = SQLiteUtils.getTableSql(db, "Episode");
                int start = oldSql.indexOf('(');
                int end = oldSql.lastIndexOf(')');
                if (start == -1 || end == -1) {
                    log.info("failed to remove UNIQUE constraint on SourceUri: " + oldSql);
                } else {
                    String columns = oldSql.substring(start + 1, end).trim();
                    columns = columns.replace("SourceUri TEXT NOT NULL UNIQUE", "SourceUri TEXT NOT NULL");
                    SQLiteUtils.recreateTableWithColumns(db, "Episode", columns);
                }
            }

            // The handler exists by now because the database is only opened from provider calls,
            // which follow the provider's onCreate.
            scheduleCleanup();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            // Upgrades do no schema work here, because onOpen applies it on every open. An upgrade
            // only queues artwork downloads for kept podcasts.
            handler.sendEmptyMessage(MSG_REFRESH_ARTWORK);
        }
    }

    /**
     * Lazily creates the helper; the corruption handler first delegates to
     * DefaultDatabaseErrorHandler, which deletes the corrupt database file, and then logs.
     */
    public final SQLiteOpenHelper getDbHelper() {
        if (dbHelper == null) {
            Context context = getContext();
            dbHelper = new PodcastSQLiteOpenHelper(context, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase db) {
                    new DefaultDatabaseErrorHandler().onCorruption(db);
                    Log.d(TAG, "onCorruption");
                }
            });
        }

        return dbHelper;
    }

    /**
     * Reads always come from the detail table for the match. Filters implied by the URI kind are
     * appended first, then the id from the path, and SQLiteQueryBuilder adds the caller's
     * selection. An optional limit query parameter is passed through, so podcasts?limit=20 returns
     * at most 20 rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        int match = uriMatcher.match(uri);
        // UriMatcher.NO_MATCH is -1; unknown URIs return null rather than throwing.
        if (match == -1) {
            Log.e(TAG, "failed to match uri=" + uri.toString());
            return null;
        }

        boolean firebaseSync = false;

        QueryBuilder builder = new QueryBuilder();

        String limit = uri.getQueryParameter("limit");

        switch (match) {
            case SUBSCRIBED: {
                // "Subscribed" here means subscribed, downloaded or downloading.
                // MSG_REFRESH_ARTWORK uses the same predicate, and removeUnusedPodcasts uses its
                // negation.
                builder.appendWhere("(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)");
                firebaseSync = true;
                break;
            }

            case DOWNLOADED: {
                builder.appendWhere("DownloadedCount> 0");
                break;
            }

            case DIRECTORY_CATEGORIES: {
                return buildCategoryCursor();
            }

            case PROPERTY_FOR_KEY: {
                // The key comes from the last path segment, quoted by sqlEscapeString. For a bare
                // propertyforkey URI the last segment is "propertyforkey" itself, so the filter
                // becomes Key='propertyforkey'.
                builder.appendWhere("Key=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            }
        }

        String detailTable = getDetailTable(match);
        builder.setTables(detailTable);

        appendWhereClause(builder, buildIdSelection(uri, match));

        synchronized (lock) {
            SQLiteDatabase db = getReadableDb();
            if (db != null) {
                cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
                if (cursor != null) {
                    // The cursor is registered for the requested URI, so a later scheduleNotify of
                    // that URI tells its observers to reload.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        }

        // trigger firebase sync if needed
        if (firebaseSync) {
            Context context = getContext();
            if (PremiumUtils.isPremium(context)) {
                // don't bother if not logged in
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                // The one-time upload is scheduled only while the FirebasePodcastsSync flag is
                // false, with a 1 s debounce. syncFromFirebase sets the flag after a full pass, so
                // later subscribed queries schedule nothing.
                if (user != null && !PrefUtils.getCachedBoolean(context, "FirebasePodcastsSync", false)) {
                    handler.removeMessages(MSG_SAVE_FIREBASE);
                    handler.sendEmptyMessageDelayed(MSG_SAVE_FIREBASE, 1000);
                }
            }
        }

        return cursor;
    }

    /**
     * getReadableDb and getWritableDb both return null when the helper throws; every caller checks
     * for null and gives up with an empty result.
     */
    public final SQLiteDatabase getReadableDb() {
        return openDatabase(false);
    }

    public final SQLiteDatabase getWritableDb() {
        return openDatabase(true);
    }

    /**
     * Applies the title split, merges the URI's id and key filters into the selection, and writes
     * to the base table under the lock. After a non-zero count, artwork, cloud mirroring and
     * notifications are queued outside the lock.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        int match = uriMatcher.match(uri);
        synchronized (lock) {
            // titleParts is one shared buffer, so the split runs under the lock, as it does in
            // insertRow.
            applyTitleSplit(match, values, titleParts);
        }

        String table = getBaseTable(match);

        String whereClause = buildIdSelection(uri, match);
        if (whereClause != null) {
            if (selection == null) {
                selection = whereClause;
            } else {
                selection = whereClause + " AND (" + selection + ")";
            }
        }

        if (match == PROPERTY_FOR_KEY) {
            // The same key filter as in query, placed before the caller's selection.
            String keyWhere = "Key=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
            if (selection == null) {
                selection = keyWhere;
            } else {
                selection = keyWhere + " AND (" + selection + ")";
            }
        }

        boolean imageChanged = false;

        // FromCloud marks writes that came from EpisodeListener. It is taken out here so it never
        // reaches SQLite as a column, and it is kept to stop those values from being pushed back
        // to Firestore.
        Boolean fromCloud = values.getAsBoolean("FromCloud");
        values.remove("FromCloud");

        synchronized (lock) {
            SQLiteDatabase db = getWritableDb();
            if (db == null) {
                return 0;
            }

            // For a single-podcast update that sets ImageUri, the stored value is read first; a
            // null stored value, or one different from the new value, counts as a change.
            if (match == PODCAST_ID && values.containsKey("ImageUri")) {
                Cursor c = null;

                try {
                    String detailTable = getDetailTable(match);
                    c = db.query(detailTable, new String[]{"ImageUri"}, selection, selectionArgs, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        String prevImageUri = c.getString(0);
                        String newImageUri = values.getAsString("ImageUri");

                        if (prevImageUri == null || !prevImageUri.equals(newImageUri)) {
                            imageChanged = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error getting imageUri", e);
                } finally {
                    MiscUtils.closeCursor(c);
                }
            }

            count = db.update(table, values, selection, selectionArgs);
        }

        if (count > 0) {
            // Artwork is requeued only when the change touched exactly one row; the podcast id is
            // path segment 1 of podcasts/<id>.
            if (imageChanged && count == 1) {
                String newImageUri = values.getAsString("ImageUri");
                long podcastId = Long.parseLong(uri.getPathSegments().get(1));

                DownloadArtworkJob job = new DownloadArtworkJob(podcastId, newImageUri);
                jobManager.addJobInBackground(job);
            }

            // Local play-state edits on episodes are mirrored asynchronously. The selection,
            // arguments and values are handed to the handler thread in an Object[3], and
            // MSG_CLOUD_EPISODE_UPDATE relies on that order.
            if ((match == EPISODE_ID || match == EPISODES)
                    && (fromCloud == null || !fromCloud)
                    && (values.containsKey("Rating")
                    || values.containsKey("LastPlayPosition")
                    || values.containsKey("FurthestPlayPosition"))) {
                Object[] params = new Object[3];
                params[0] = selection;
                params[1] = selectionArgs;
                params[2] = values;
                handler.sendMessage(handler.obtainMessage(MSG_CLOUD_EPISODE_UPDATE, params));
            }

            notifyChanged(uri, match, false);
        }

        return count;
    }

    /**
     * Scratch output for SearchTitleMatcher.matches, reused by insertRow and update; it must only
     * be touched while holding lock.
     */
    public final String[] titleParts = new String[2];

    /**
     * Applies only to podcast and episode URIs, and only when Title is present in the values. When
     * SearchTitleMatcher accepts the title, index 0 of parts is written to TitlePrefix and index 1
     * replaces Title. A title it rejects is stored unchanged, and TitlePrefix is left out of the
     * values.
     */
    public static void applyTitleSplit(int match, ContentValues values, String[] titleParts) {
        String titleCol = null;
        String prefixCol = null;

        switch (match) {
            case PODCASTS:
            case PODCAST_ID:
            case EPISODES:
            case EPISODE_ID: {
                titleCol = "Title";
                prefixCol = "TitlePrefix";
                break;
            }
        }

        if (titleCol != null && prefixCol != null && values.containsKey(titleCol)) {
            String title = values.getAsString(titleCol);
            if (SearchTitleMatcher.matches(title, titleParts)) {
                values.put(titleCol, titleParts[1]);
                values.put(prefixCol, titleParts[0]);
            }
        }
    }

    /**
     * Shared by insert and bulkInsert, and always called with the lock held and db open. Returns
     * the URI with the new row id appended, so podcasts with new id 15 gives podcasts/15, or null
     * when SQLite reports failure (-1). On failure no search link, jobs or notifications are made.
     */
    public final Uri insertRow(SQLiteDatabase db, Uri uri, ContentValues values) {
        Long searchId = null;
        int match = uriMatcher.match(uri);

        // SearchId is not stored on the podcast row; it is removed before the insert and used
        // afterwards to link the new podcast to a search.
        if (match == PODCASTS && values.containsKey("SearchId")) {
            searchId = (Long) values.get("SearchId");
            values.remove("SearchId");
        }

        String table = getBaseTable(match);

        applyTitleSplit(match, values, titleParts);

        long id = db.insert(table, null, values);
        if (id == -1) {
            return null;
        }

        if (searchId != null) {
            // insert the corresponding SearchResults values
            ContentValues searchValues = new ContentValues(2);
            searchValues.put("SearchId", searchId);
            searchValues.put("PodcastId", id);
            // Links the search and the new podcast through the DIRECTORY base table, inside the
            // same lock and any transaction the caller opened.
            db.insert(getBaseTable(DIRECTORY), null, searchValues);
        }

        Uri insertUri = ContentUris.withAppendedId(uri, id);

        // A new podcast with an image URI gets its artwork fetched right away; a new subscription
        // is mirrored to Firestore when the user is premium and signed in.
        if (match == PODCASTS) {
            String imageUri = values.getAsString("ImageUri");
            if (!TextUtils.isEmpty(imageUri)) {
                DownloadArtworkJob job = new DownloadArtworkJob(id, imageUri);
                jobManager.addJobInBackground(job);
            }
        } else if (match == SUBSCRIPTIONS) {
            Long podcastId = values.getAsLong("PodcastId");
            if (podcastId != null) {
                syncPodcastToFirebase(db, podcastId);
            }
        }

        notifyChanged(uri, match, true);
        notifyInserted(match, values);

        return insertUri;
    }

    /**
     * Cases without a break fall through to the next one, so an item URI notifies itself and then
     * its collection. Example: a change to podcasts/5 queues podcasts/5, the podcasts collection
     * and the directory. Episode changes also notify podcasts and the directory, because podcast
     * rows are assumed to change with their episodes.
     */
    public final void notifyChanged(Uri uri, int match, boolean inserted) {
        switch (match) {
            case PODCAST_ID: {
                scheduleNotify(uri);
            }

            case PODCASTS: {
                scheduleNotify(Podcast.getPodcastsUri());
                scheduleNotify(SearchResults.getDirectoryUri());
                break;
            }

            case SUBSCRIPTION_ID:
            case SUBSCRIPTION_PODCAST: {
                scheduleNotify(uri);
            }

            // Subscription inserts also refresh podcast lists and the directory, since a podcast's
            // subscription count changes; plain updates only refresh the subscription URIs.
            case SUBSCRIPTIONS: {
                scheduleNotify(Subscription.getSubscriptionsUri());

                if (inserted) {
                    scheduleNotify(Podcast.getPodcastsUri());
                    scheduleNotify(SearchResults.getDirectoryUri());
                }
                break;
            }

            case EPISODE_ID:
            case PODCAST_EPISODES: {
                scheduleNotify(uri);
            }

            // if episode changes, assume podcast has changed
            case EPISODES: {
                scheduleNotify(Episode.getEpisodesUri());
                scheduleNotify(Podcast.getPodcastsUri());
                scheduleNotify(SearchResults.getDirectoryUri());
                break;
            }

            case SEARCH_HISTORY:
            case SEARCH_HISTORY_ID: {
                scheduleNotify(SearchResults.getDirectoryUri());
                break;
            }
        }
    }

    /**
     * Called only from insertRow: a new subscription or episode also notifies the single podcast
     * it belongs to, taken from its PodcastId value.
     */
    public final void notifyInserted(int match, ContentValues values) {
        switch (match) {
            case SUBSCRIPTIONS: {
                if (values.containsKey("PodcastId")) {
                    long podcastId = values.getAsLong("PodcastId");
                    scheduleNotify(Podcast.getPodcastUri(podcastId));
                }
                break;
            }

            case EPISODES: {
                if (values.containsKey("PodcastId")) {
                    long podcastId = values.getAsLong("PodcastId");
                    scheduleNotify(Podcast.getPodcastUri(podcastId));
                }
                break;
            }
        }
    }

    /**
     * Called only from delete, so episode lists are refreshed when podcast-level rows go away.
     */
    public final void notifyEpisodeChanged(int match, String selection, String[] selectionArgs) {
        switch (match) {
            case PODCASTS:
            case PODCAST_ID:
            case SUBSCRIBED: {
                scheduleNotify(Episode.getEpisodesUri());
                break;
            }
        }
    }

    /**
     * Runs on the handler thread after scheduleCleanup, holding the lock for the whole pass. A
     * podcast qualifies when it is not subscribed, downloaded or downloading, appears in no search
     * result and is not featured. For each one its episodes and any leftover subscriptions are
     * deleted, then the podcasts are removed with the same predicate and their URIs notified.
     */
    public final void removeUnusedPodcasts() {
        synchronized (lock) {
            Cursor cursor = null;

            SQLiteDatabase db = getWritableDb();
            if (db == null) {
                return;
            }

            try {
                // remove podcasts that are not subscribed, downloaded, downloading, in search results or featured
                String podcastDetailTable = getDetailTable(PODCASTS);
                cursor = db.query(podcastDetailTable, new String[]{"_id"}, "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0", null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    ArrayList<Long> cleanupPodcastIds = new ArrayList<Long>();

                    while (cursor.moveToNext()) {
                        long podcastId = cursor.getLong(0);
                        cleanupPodcastIds.add(podcastId);
                        // Each podcast id is bound as a string argument for the per-podcast
                        // deletes below.
                        String[] whereArgs = new String[]{String.valueOf(podcastId)};

                        // remove episodes
                        {
                            Cursor epCursor = null;
                            try {
                                String episodeTable = getBaseTable(EPISODES);
                                epCursor = db.query(episodeTable, new String[]{"_id"}, "PodcastId=?", whereArgs, null, null, null);
                                if (epCursor != null && epCursor.getCount() > 0) {
                                    // Episode ids are gathered before the delete so each removed
                                    // episode's own URI can be notified afterwards.
                                    ArrayList<Long> episodeIds = new ArrayList<Long>();
                                    while (epCursor.moveToNext()) {
                                        episodeIds.add(epCursor.getLong(0));
                                    }
                                    db.delete(episodeTable, "PodcastId=?", whereArgs);
                                    for (long episodeId : episodeIds) {
                                        scheduleNotify(Episode.getEpisodeUri(episodeId));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "episodes cleanup error", e);
                            } finally {
                                MiscUtils.closeCursor(epCursor);
                            }
                        }

                        // check if there are any orphan subscriptions
                        // should never happen
                        {
                            String subscriptionTable = getBaseTable(SUBSCRIPTIONS);
                            int delCount = db.delete(subscriptionTable, "PodcastId=?", whereArgs);
                            if (delCount > 0) {
                                Log.w(TAG, "podcast(s) deleted while still having active subscriptions");
                            }
                        }
                    }

                    // Because the lock is held throughout, no provider write runs between the
                    // query and this delete, so the same predicate removes the podcasts collected
                    // above.
                    db.delete(podcastDetailTable, "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0", null);

                    for (long podcastId : cleanupPodcastIds) {
                        Uri notifyUri = Podcast.getPodcastUri(podcastId);
                        scheduleNotify(notifyUri);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "podcasts cleanup error", e);
            } finally {
                MiscUtils.closeCursor(cursor);
            }
        }
    }

    /**
     * Runs on the handler thread from MSG_SAVE_FIREBASE. Feed URLs of podcasts with at least one
     * subscription are collected under the lock. The lock is then released, and each URL is passed
     * to savePodcastToFirebase, which adds only missing documents. The flag is set once the
     * requests are issued, not when they complete. An early return on a null cursor or an error
     * leaves it unset, so a later subscribed query tries again.
     */
    public final void syncFromFirebase(Context context) {
        ArrayList<Pair<Long, String>> podcastIdUrls = new ArrayList<>();

        synchronized (lock) {
            SQLiteDatabase db = getReadableDb();
            if (db == null) {
                return;
            }

            Cursor cursor = null;

            try {
                String podcastDetailTable = getDetailTable(SUBSCRIBED);
                String where = "SubscriptionCount> 0";

                cursor = db.query(podcastDetailTable, new String[]{"_id", "FeedUrl"}, where, null, null, null, null);
                if (cursor == null) {
                    return;
                }

                while (cursor.moveToNext()) {
                    podcastIdUrls.add(new Pair<Long, String>(cursor.getLong(0), cursor.getString(1)));
                }
            } catch (Exception e) {
                Log.e(TAG, "firebase sync error", e);
                return;
            } finally {
                MiscUtils.closeCursor(cursor);
            }
        }

        for (Pair<Long, String> ids : podcastIdUrls) {
            savePodcastToFirebase(ids.first, ids.second);
        }

        PrefUtils.setBooleanPref(context, "FirebasePodcastsSync", true);
    }

    /**
     * getReadableDb and getWritableDb both end here; any exception, including a schema failure
     * thrown from the helper, is logged and turned into null.
     */
    public final SQLiteDatabase openDatabase(boolean isWritable) {
        try {
            return isWritable ? getDbHelper().getWritableDatabase() : getDbHelper().getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "error getting database", e);
        }

        return null;
    }

    /**
     * Maps authority paths to the match codes above; # matches a numeric segment and * matches any
     * single segment. Two paths share PROPERTY_FOR_KEY, with and without a key segment.
     */
    public static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authority = NGPodcastStore.authority;

        uriMatcher.addURI(authority, "podcasts/subscribed", SUBSCRIBED);
        uriMatcher.addURI(authority, "podcasts/downloaded", DOWNLOADED);
        // For these paths the podcast id sits in segment 1, which is where buildIdSelection reads
        // it.
        uriMatcher.addURI(authority, "podcasts/#/episodes", PODCAST_EPISODES);
        uriMatcher.addURI(authority, "podcasts/#/subscriptions", SUBSCRIPTION_PODCAST);

        uriMatcher.addURI(authority, "podcasts/#", PODCAST_ID);
        uriMatcher.addURI(authority, "podcasts", PODCASTS);

        uriMatcher.addURI(authority, "episodes/search/*", SEARCH_EPISODE);
        uriMatcher.addURI(authority, "episodes/#", EPISODE_ID);
        uriMatcher.addURI(authority, "episodes", EPISODES);

        uriMatcher.addURI(authority, "subscriptions/#", SUBSCRIPTION_ID);
        uriMatcher.addURI(authority, "subscriptions", SUBSCRIPTIONS);

        uriMatcher.addURI(authority, "directory/categories", DIRECTORY_CATEGORIES);
        uriMatcher.addURI(authority, "directory", DIRECTORY);

        uriMatcher.addURI(authority, "searchhistory/#", SEARCH_HISTORY_ID);
        uriMatcher.addURI(authority, "searchhistory", SEARCH_HISTORY);

        uriMatcher.addURI(authority, "propertyforkey", PROPERTY_FOR_KEY);
        uriMatcher.addURI(authority, "propertyforkey/*", PROPERTY_FOR_KEY);

        uriMatcher.addURI(authority, "relatedpodcasts", RELATED_PODCASTS);
        uriMatcher.addURI(authority, "relatedpodcasts/#", RELATED_PODCASTS_ID);
    }

    /**
     * Fixed cursor built in memory rather than from the database. Each row holds an id, a drawable
     * resource id for the icon and a string resource id for the name, so callers receive resource
     * ids and must resolve them to text and images.
     */
    public final Cursor buildCategoryCursor() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "Icon", "Name"});

        c.addRow(new Integer[]{1301, R.drawable.podcast_category_arts, R.string.podcast_category_arts});
        c.addRow(new Integer[]{1321, R.drawable.podcast_category_business, R.string.podcast_category_business});
        c.addRow(new Integer[]{1303, R.drawable.podcast_category_comedy, R.string.podcast_category_comedy});
        c.addRow(new Integer[]{1304, R.drawable.podcast_category_education, R.string.podcast_category_education});
        c.addRow(new Integer[]{1323, R.drawable.podcast_category_games, R.string.podcast_category_games});
        c.addRow(new Integer[]{1325, R.drawable.podcast_category_govt, R.string.podcast_category_govt});
        c.addRow(new Integer[]{1307, R.drawable.podcast_category_health, R.string.podcast_category_health});
        c.addRow(new Integer[]{1305, R.drawable.podcast_category_kids, R.string.podcast_category_kids});
        c.addRow(new Integer[]{1310, R.drawable.podcast_category_music, R.string.podcast_category_music});
        c.addRow(new Integer[]{1311, R.drawable.podcast_category_news, R.string.podcast_category_news});
        c.addRow(new Integer[]{1314, R.drawable.podcast_category_religion, R.string.podcast_category_religion});
        c.addRow(new Integer[]{1315, R.drawable.podcast_category_science, R.string.podcast_category_science});
        c.addRow(new Integer[]{1324, R.drawable.podcast_category_culture, R.string.podcast_category_culture});
        c.addRow(new Integer[]{1316, R.drawable.podcast_category_sports, R.string.podcast_category_sports});
        c.addRow(new Integer[]{1318, R.drawable.podcast_category_tech, R.string.podcast_category_tech});
        c.addRow(new Integer[]{1309, R.drawable.podcast_category_media, R.string.podcast_category_media});

        return c;
    }

    /**
     * Returns users/<uid>/podcasts for the current user, or null when the premium check fails or
     * nobody is signed in; every caller treats null as "do not sync".
     */
    public final CollectionReference getUserPodcastsCollection(Context context) {
        if (!PremiumUtils.isPremium(getContext())) {
            return null;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return null;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        return firestore.collection("users").document(user.getUid()).collection("podcasts");
    }

    /**
     * Records whether any WHERE text was appended, so that appendWhereClause knows whether to join
     * the next filter with AND.
     */
    public static final class QueryBuilder extends SQLiteQueryBuilder {
        public boolean whereAppended = false;

        public boolean hasWhere() {
            return whereAppended;
        }

        @Override
        public void appendWhere(CharSequence inWhere) {
            super.appendWhere(inWhere);
            whereAppended = true;
        }

        @Override
        public void appendWhereEscapeString(String inWhere) {
            super.appendWhereEscapeString(inWhere);
            whereAppended = true;
        }
    }

    /**
     * Wraps the selection in parentheses and joins it with AND when a filter already exists.
     * Example: after appendWhere("DownloadedCount> 0"), adding "_id==3" gives "DownloadedCount> 0
     * AND (_id==3)"; on an empty builder it gives "(_id==3)".
     */
    public static void appendWhereClause(QueryBuilder sb, String selection) {
        if (selection == null) {
            return;
        }

        sb.appendWhere((sb.hasWhere() ? " AND (" : "(") + selection + ")");
    }

    /**
     * Builds the filter implied by a numeric id in path segment 1, or returns null for URIs
     * without one. Examples: episodes/7 gives "_id==7", podcasts/42/episodes gives "PodcastId =
     * 42", and relatedpodcasts/5 gives "Podcast1Id = 5 OR Podcast2Id = 5". The matcher's # pattern
     * guarantees the segment is numeric for parseLong.
     */
    public final String buildIdSelection(Uri uri, int match) {
        String selection = null;

        long itemId;

        switch (match) {
            // single rows
            case PODCAST_ID:
            case SUBSCRIPTION_ID:
            case SUBSCRIPTION_PODCAST:
            case EPISODE_ID:
            case PODCAST_EPISODES:
            case SEARCH_HISTORY_ID:
            case RELATED_PODCASTS_ID: {
                List<String> parts = uri.getPathSegments();
                itemId = Long.parseLong(parts.get(1));

                switch (match) {
                    case PODCAST_EPISODES:
                    case SUBSCRIPTION_PODCAST: {
                        selection = "PodcastId = " + itemId;
                        break;
                    }

                    case RELATED_PODCASTS_ID: {
                        selection = "Podcast1Id = " + itemId + " OR Podcast2Id = " + itemId;
                        break;
                    }

                    default: {
                        selection = "_id==" + itemId;
                        break;
                    }
                }
                break;
            }
        }

        return selection;
    }

    /**
     * Writes go to base tables.
     */
    public static String getBaseTable(int match) {
        return resolveTableName(match, true);
    }

    /**
     * Reads go to detail tables. For podcasts, episodes and search results the detail table has a
     * different name from the base table; every other kind reads and writes the same table.
     */
    public static String getDetailTable(int match) {
        return resolveTableName(match, false);
    }

    /**
     * Unknown codes, including -1 from an unmatched URI, throw IllegalStateException, so insert,
     * update and delete reject unknown URIs rather than picking a table. SEARCH_EPISODE reads
     * EpisodeDetail with no filter taken from the URI.
     */
    public static String resolveTableName(int match, boolean isBaseTable) {
        String tableName = null;

        switch (match) {
            case SUBSCRIBED:
            case DOWNLOADED: {
                tableName = isBaseTable ? "Podcast" : "PodcastDetail";
                break;
            }

            case SUBSCRIPTIONS:
            case SUBSCRIPTIONS_WITH_PODCAST:
            case SUBSCRIPTION_ID:
            case SUBSCRIPTION_PODCAST: {
                tableName = "Subscription";
                break;
            }

            case PODCASTS:
            case PODCAST_ID: {
                tableName = isBaseTable ? "Podcast" : "PodcastDetail";
                break;
            }

            case EPISODES:
            case EPISODE_ID:
            case SEARCH_EPISODE:
            case PODCAST_EPISODES: {
                tableName = isBaseTable ? "Episode" : "EpisodeDetail";
                break;
            }

            case RELATED_PODCASTS:
            case RELATED_PODCASTS_ID: {
                tableName = "RelatedPodcasts";
                break;
            }

            case DIRECTORY_CATEGORIES: {
                tableName = "Category";
                break;
            }

            case DIRECTORY: {
                tableName = isBaseTable ? "SearchResult" : "SearchResultDetail";
                break;
            }

            case SEARCH_HISTORY:
            case SEARCH_HISTORY_ID: {
                tableName = "SearchHistory";
                break;
            }

            case PROPERTY_FOR_KEY: {
                tableName = "PropertyRecord";
                break;
            }
        }

        if (tableName == null) {
            throw new IllegalStateException("no table for match=" + match);
        }

        return tableName;
    }

    /**
     * Reads FeedUrl straight from the Podcast table of an already open database. Returns null when
     * the row is missing, the value is null or the query fails.
     */
    public static String getFeedUrl(SQLiteDatabase db, long podcastId) {
        Cursor cursor = null;

        try {
            cursor = db.query("Podcast", new String[]{"FeedUrl"}, "_id=?", new String[]{String.valueOf(podcastId)}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "error querying feed url", e);
        } finally {
            MiscUtils.closeCursor(cursor);
        }

        return null;
    }

    /**
     * Firestore listener for the user's podcasts collection. Added documents get per-podcast
     * episode listeners, kept in a map keyed by the feed URL digest. Removed documents drop their
     * episode listener and start an unsubscribe. Every processed event hands the whole current URL
     * list to PodcastUpdateService for subscribing.
     */
    public static class PodcastListener implements EventListener<QuerySnapshot> {
        public Context context;
        /**
         * When true, added documents get no episode listener; only the subscribe request is made.
         */
        public boolean restoring;
        /**
         * Raw map from feed URL digest to ListenerRegistration; all access synchronizes on the map
         * itself.
         */
        public HashMap registrations;
        /**
         * One EpisodeListener instance is shared by all episode subcollections.
         */
        public EpisodeListener episodeListener;

        public PodcastListener(Context context, boolean restoring) {
            this.context = context;
            this.restoring = restoring;
            this.registrations = new HashMap();
            this.episodeListener = new EpisodeListener(context);
        }

        /**
         * Detaches every episode listener and empties the map; removeAllListeners does the same.
         */
        public void cancel() {
            synchronized (registrations) {
                for (Object registration : registrations.values()) {
                    ((ListenerRegistration) registration).remove();
                }
                registrations.clear();
            }
        }

        @Override
        public void onEvent(QuerySnapshot qs, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e(TAG, "podcasts onEvent error", error);
                return;
            }

            // Snapshots that still carry local, unacknowledged writes are skipped, so this
            // client's own pending changes are not handled as remote ones.
            if (qs.getMetadata().hasPendingWrites()) {
                return;
            }

            // process document changes first
            List<DocumentChange> changes = qs.getDocumentChanges();
            for (DocumentChange c : changes) {
                DocumentSnapshot snap = c.getDocument();
                String feedUrl = snap.getString("feed_url");
                // Documents without a feed_url field take no part in the change handling below.
                if (feedUrl == null) {
                    continue;
                }

                switch (c.getType()) {
                    case ADDED: {
                        if (!restoring) {
                            synchronized (registrations) {
                                String docId = CryptoUtils.digestStringHex(feedUrl);
                                if (!registrations.containsKey(docId)) {
                                    // Attaches to the episodes subcollection of the document named
                                    // by the digest, not by the changed document's own id, and
                                    // only once per digest.
                                    ListenerRegistration registration = snap.getReference().getParent().document(docId).collection("episodes").addSnapshotListener(episodeListener);
                                    registrations.put(docId, registration);
                                }
                            }
                        }
                        break;
                    }

                    case REMOVED: {
                        synchronized (registrations) {
                            String docId = CryptoUtils.digestStringHex(feedUrl);
                            ListenerRegistration registration = (ListenerRegistration) registrations.remove(docId);
                            if (registration != null) {
                                registration.remove();
                            }
                        }

                        // A removed remote document unsubscribes locally by feed URL through
                        // PodcastUpdateService. startService can throw IllegalStateException when
                        // the app may not start services from the background; that case is logged.
                        Intent unsubscribeIntent = new Intent(context, PodcastUpdateService.class);
                        unsubscribeIntent.setAction("com.valreVel.podcast.unsubscribe");
                        unsubscribeIntent.putExtra("podcast_url", feedUrl);

                        try {
                            context.startService(unsubscribeIntent);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "service error", e);
                        }
                        break;
                    }
                }
            }

            // gather the feed urls and start the update service
            ArrayList<String> feedUrls = new ArrayList<>();
            for (DocumentSnapshot snap : qs.getDocuments()) {
                String feedUrl = snap.getString("feed_url");
                if (feedUrl != null) {
                    feedUrls.add(feedUrl);
                }
            }

            // Sent for every processed event that has at least one URL, not only for additions,
            // and always with restoreFromCloud set; an empty collection sends nothing.
            if (feedUrls.size() > 0) {
                Intent subscribeIntent = new Intent(context, PodcastUpdateService.class);
                subscribeIntent.setAction("com.valreVel.podcast.subscribe");
                subscribeIntent.putExtra("podcast_urls", feedUrls);
                subscribeIntent.putExtra("restoreFromCloud", true);

                try {
                    context.startService(subscribeIntent);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "service error", e);
                }
            }
        }

        public void removeAllListeners() {
            synchronized (registrations) {
                for (Object object : registrations.values()) {
                    ListenerRegistration registration = (ListenerRegistration) object;
                    registration.remove();
                }
                registrations.clear();
            }
        }
    }

    /**
     * Applies remote episode play state to local rows. Added or modified documents are translated
     * from the short keys r, f and l back to Rating, FurthestPlayPosition and LastPlayPosition.
     * The values are written to every episode whose SourceUri equals the document's u value, and
     * removed documents are ignored.
     */
    public static class EpisodeListener implements EventListener<QuerySnapshot> {
        public Context context;

        public EpisodeListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onEvent(QuerySnapshot qs, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e(TAG, "episodes onEvent error", error);
                return;
            }

            if (qs.getMetadata().hasPendingWrites()) {
                return;
            }

            List<DocumentChange> changes = qs.getDocumentChanges();
            for (DocumentChange c : changes) {
                switch (c.getType()) {
                    case ADDED:
                    case MODIFIED: {
                        DocumentSnapshot snap = c.getDocument();

                        String sourceUri = snap.getString("u");

                        ContentValues values = new ContentValues();
                        if (snap.contains("r")) {
                            values.put("Rating", snap.getLong("r"));
                        }
                        if (snap.contains("f")) {
                            values.put("FurthestPlayPosition", snap.getLong("f"));
                        }
                        if (snap.contains("l")) {
                            values.put("LastPlayPosition", snap.getLong("l"));
                        }

                        if (values.size() > 0) {
                            // FromCloud makes update() skip MSG_CLOUD_EPISODE_UPDATE for this
                            // write, so a value received from Firestore is not sent straight back.
                            values.put("FromCloud", true);

                            try {
                                // Goes through the resolver on the episodes collection URI, so the
                                // provider's update handles locking and change notifications; any
                                // failure is logged and the next change is processed.
                                context.getContentResolver().update(Episode.contentUri, values, "SourceUri=?", new String[]{sourceUri});
                            } catch (Exception e) {
                                log.error("error updating episode", e);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background job that stores a podcast's artwork as a local file and records its path. When
     * the image URL is missing on the server, it re-reads the feed for a newer URL. The job waits
     * for network and is never retried.
     */
    public static class DownloadArtworkJob extends Job {
        private long mPodcastId;
        private String mArtworkUri;

        public DownloadArtworkJob(long podcastId, String artworkUri) {
            // Priority 0; requireNetwork keeps the job queued until a network is available.
            super(new Params(0).requireNetwork());
            mPodcastId = podcastId;
            mArtworkUri = artworkUri;
        }

        @Override
        public void onAdded() {
            // nothing to do
        }

        /**
         * Downloads and decodes the image, writes a scaled copy to a new file named by a random
         * UUID, then points ArtworkPath at it. The previous file is deleted only after exactly one
         * row was updated, so a failed update keeps the old path and file. The stream is closed
         * and the decoded bitmap recycled whatever happens.
         */
        public final void saveArtwork(Context context) throws IOException {
            InputStream is = null;
            Bitmap bitmap = null;

            try {
                is = new URL(mArtworkUri).openStream();
                bitmap = BitmapFactory.decodeStream(is);

                ArtworkUtils.Companion artworkUtil = ArtworkUtils.Companion;
                File artworkFile = artworkUtil.getArtworkFile(context, UUID.randomUUID().toString());
                int[] maxArtworkSize = artworkUtil.getArtworkSizes(context);

                ArtworkUtils.Companion.ArtworkSaveResult result = artworkUtil.writeScaledArtwork(bitmap, artworkFile, maxArtworkSize);
                if (result == null || !result.getSuccess()) {
                    Log.e(TAG, "error saving artwork for " + mPodcastId);
                    return;
                }

                // update artworkPath column with file path
                Uri podcastUri = Podcast.getPodcastUri(mPodcastId);
                // Read before the update so the old file can be removed once the new path is
                // stored.
                String existingArtwork = ContentUtils.getStringValue(context, podcastUri, "ArtworkPath", null, null, null, null);

                ContentValues podcastValues = new ContentValues(1);
                podcastValues.put("ArtworkPath", artworkFile.getPath());

                // This update only sets ArtworkPath, so the provider's ImageUri check does not
                // queue another job.
                if (context.getContentResolver().update(podcastUri, podcastValues, null, null) == 1) {
                    Log.d(TAG, "saved artwork for " + mPodcastId + " : " + mArtworkUri);

                    if (!TextUtils.isEmpty(existingArtwork)) {
                        FileUtils.deletePath(existingArtwork);
                    }
                }
            } catch (OutOfMemoryError e) {
                // Decoding a large image can exhaust memory; the error is logged and the job ends
                // without touching the podcast row.
                Log.e(TAG, "oom downloading artwork", e);
            } finally {
                MiscUtils.closeStream(is);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * First tries the stored image URL. Only FileNotFoundException, which URL connections
         * raise for a missing resource such as an HTTP 404, falls through to the feed lookup. Any
         * other IOException leaves onRun, and the CANCEL policy then ends the job.
         */
        @Override
        public void onRun() throws IOException {
            Context context = getApplicationContext();
            // download and save the artwork
            try {
                saveArtwork(context);
                return;
            } catch (FileNotFoundException e) {
                // ignore
            }

            // artwork url not found, fetch the feed to look for a newer image url
            Uri podcastUri = Podcast.getPodcastUri(mPodcastId);
            String feedUrl = ContentUtils.getStringValue(context, podcastUri, "FeedUrl", null, null, null, null);
            // Follows at most three redirects; a failed fetch ends the job without changes.
            WebserviceHelper webserviceHelper = new WebserviceHelper(context, feedUrl).setMaxRedirects(3);
            WebserviceHelper.Result fetchResult = webserviceHelper.fetchBase();
            if (fetchResult == null || !fetchResult.isSuccess()) {
                return;
            }

            String feedXml = fetchResult.getText();

            String imageUrl = null;

            try {
                SyndFeedInput feedInput = new SyndFeedInput();
                InputSource inputSource = new InputSource(feedUrl);
                SyndFeed feed = feedInput.build(new StringReader(feedXml));
                // check for an "image" extension element
                List<Element> extensions = feed.getForeignMarkup();
                if (extensions != null) {
                    for (Element ext : extensions) {
                        // ROME keeps unknown feed-level elements as foreign markup, and JDOM's
                        // getName returns the local name, so a namespaced element whose local name
                        // is image matches here and its href attribute is taken.
                        if ("image".equals(ext.getName())) {
                            imageUrl = ext.getAttributeValue("href");
                            break;
                        }
                    }
                }

                // fallback to default feed image
                if (TextUtils.isEmpty(imageUrl)) {
                    SyndImage image = feed.getImage();
                    if (image != null) {
                        imageUrl = image.getUrl();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error parsing " + feedUrl, e);
            }

            // update imageUri
            if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals(mArtworkUri)) {
                // A new, different URL is stored through the provider, where update() sees the
                // ImageUri change on podcasts/<id> and queues a fresh DownloadArtworkJob. Example:
                // stored URL A returns 404 and the feed now names B, so ImageUri becomes B and a
                // job for B runs. If the feed still names A, nothing changes and the chain stops.
                ContentValues podcastValues = new ContentValues(1);
                podcastValues.put("ImageUri", imageUrl);
                context.getContentResolver().update(podcastUri, podcastValues, null, null);
            }
        }

        @Override
        public void onCancel(int cancelReason, Throwable throwable) {
            // nothing to do
        }

        /**
         * A run that throws is dropped, never retried; a later podcast insert, ImageUri change or
         * MSG_REFRESH_ARTWORK pass has to queue a new job.
         */
        @Override
        public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
            return RetryConstraint.CANCEL;
        }
    }
}
