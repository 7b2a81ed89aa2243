/*
 * Serves a media library database through content URIs and keeps that library in step with the
 * device, background jobs and a signed-in cloud account. Each incoming URI goes through
 * URI_MATCHER to a table or view. Before a media row is written, its artist, album, composer,
 * genre and folder names are turned into row ids through in-memory case-insensitive indexes, which
 * openDatabase loads on first use. Database access is serialized on the shared lock monitor.
 * Slower jobs (rescans, orphan cleanup, tag writing, playlist upload) become messages on a worker
 * HandlerThread, many of them debounced by removing the pending message before sending it again.
 * Cloud sync uses Firestore when App.isClassicPlayer is set and the Realtime Database otherwise:
 * updateCloudAccount builds the references, a per-account device count fills userCount, and
 * syncCloudListeners attaches listeners only once that count is known and a library scan has
 * finished.
 */
package com.valreVel.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.PremiumUtils;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.db.MediaDatabase;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.TagEditor;
import com.valreVel.models.Playlist;
import com.valreVel.models.PlaylistItem;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.PathUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.StringUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public entry point (query, insert, update, delete, bulkInsert, applyBatch, getType,
 * openFile, openTypedAssetFile) runs enforceCallerAllowed before it touches data or files.
 */
public class NGMediaProvider extends ContentProvider {

    public static final Logger LOG = LoggerFactory.getLogger("NGMediaProvider");

    /**
     * Match codes returned by URI_MATCHER. The hundreds digit picks a table family, the round
     * value is the whole table, +1 is a single row by id, and higher offsets are sub-resources
     * such as artwork or members. query, insertRow, resolveTableAndWhere and deleteRows branch on
     * these values, so a new URI needs a case in each of them that should accept it.
     */
    private static final int MEDIA = 100;
    private static final int MEDIA_ID = 101;
    private static final int MEDIA_ARTWORK = 102;
    private static final int ARTISTS = 200;
    private static final int ARTISTS_ID = 201;
    private static final int ALBUMARTISTS = 202;
    private static final int COMPOSERS = 300;
    private static final int COMPOSERS_ID = 301;
    private static final int COMPOSERS_ALBUMS = 302;
    private static final int ALBUMS = 400;
    private static final int ALBUMS_ID = 401;
    private static final int ALBUM_ARTWORK = 402;
    private static final int GENRES = 500;
    private static final int GENRES_ID = 501;
    private static final int GENRE_ALBUMS = 502;
    private static final int ARTWORK = 600;
    private static final int ARTWORK_ID = 601;
    private static final int COLLECTION = 700;
    private static final int COLLECTION_ID = 701;
    private static final int COLLECTION_MEMBERS = 702;
    private static final int COLLECTION_ARTWORK = 703;
    private static final int COLLECTION_MEMBERS_ONLY = 704;
    private static final int FOLDER = 800;
    private static final int FOLDER_ID = 801;
    private static final int SOURCES = 900;
    private static final int SOURCES_ID = 901;

    /**
     * Default ORDER BY clauses for the special collections -2, -3 and -4 in query. They apply only
     * when the caller passes no sort order.
     */
    private static final String SORT_BY_DATE = "DateAdded DESC";
    private static final String SORT_BY_PLAYCOUNT = "PlayCount DESC";
    private static final String SORT_BY_RATING = "UserRating DESC";

    /**
     * Filled once in the static block below and only read afterwards. It is public, so other code
     * can classify a URI with the same codes.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = NGMediaStore.authority;
        URI_MATCHER.addURI(authority, "media", MEDIA);
        URI_MATCHER.addURI(authority, "media/#", MEDIA_ID);
        URI_MATCHER.addURI(authority, "media/#/artwork", MEDIA_ARTWORK);
        URI_MATCHER.addURI(authority, "artists", ARTISTS);
        URI_MATCHER.addURI(authority, "artists/#", ARTISTS_ID);
        URI_MATCHER.addURI(authority, "albumartists", ALBUMARTISTS);
        URI_MATCHER.addURI(authority, "composers", COMPOSERS);
        URI_MATCHER.addURI(authority, "composers/#", COMPOSERS_ID);
        URI_MATCHER.addURI(authority, "composers/#/albums", COMPOSERS_ALBUMS);
        URI_MATCHER.addURI(authority, "albums", ALBUMS);
        URI_MATCHER.addURI(authority, "albums/#", ALBUMS_ID);
        URI_MATCHER.addURI(authority, "albums/#/artwork", ALBUM_ARTWORK);
        URI_MATCHER.addURI(authority, "genres", GENRES);
        URI_MATCHER.addURI(authority, "genres/#", GENRES_ID);
        URI_MATCHER.addURI(authority, "genres/#/albums", GENRE_ALBUMS);
        URI_MATCHER.addURI(authority, "artwork", ARTWORK);
        URI_MATCHER.addURI(authority, "artwork/#", ARTWORK_ID);
        URI_MATCHER.addURI(authority, "collection", COLLECTION);
        URI_MATCHER.addURI(authority, "collection/members", COLLECTION_MEMBERS_ONLY);
        // The collection id segment is matched with * rather than #, so any text reaches the
        // handlers. insertRow and the members branch of query parse it with Long.parseLong and
        // throw NumberFormatException for a non-numeric id.
        URI_MATCHER.addURI(authority, "collection/*/members", COLLECTION_MEMBERS);
        URI_MATCHER.addURI(authority, "collection/*/artwork", COLLECTION_ARTWORK);
        URI_MATCHER.addURI(authority, "collection/*", COLLECTION_ID);
        URI_MATCHER.addURI(authority, "folder", FOLDER);
        URI_MATCHER.addURI(authority, "folder/#", FOLDER_ID);
        URI_MATCHER.addURI(authority, "source", SOURCES);
        URI_MATCHER.addURI(authority, "source/#", SOURCES_ID);
    }

    /**
     * Uid of this process, captured in onCreate. enforceCallerAllowed lets any caller with this
     * uid through without further checks.
     */
    public int ownUid;
    /**
     * Set by onScanCompletedEvent and cleared by resetDatabase. syncCloudListeners does nothing
     * until it is true, so no cloud listener or restore starts before a scan has completed.
     */
    public boolean scanFinished;
    /**
     * Built in onCreate on the thread that runs onCreate, sharing workerCallback with
     * workerHandler. Messages sent here (pinned sync, cloud account update) run dispatchMessage on
     * that thread rather than on the worker thread.
     */
    public Handler mainHandler = null;
    /**
     * Handler on the NGMediaProvider HandlerThread. Most deferred jobs are sent here, and repeated
     * requests are coalesced by calling removeMessages before a delayed send.
     */
    public Handler workerHandler = null;
    /**
     * Maps "albumname|artistId" to an album row id. queryAlbumIndex builds it on the first
     * openDatabase call, and setting it to null (as resetDatabase does) makes the next
     * openDatabase reload all five indexes. getOrCreateAlbumId synchronizes on this map, so it
     * must be loaded before any album lookup.
     */
    public TreeMap albumIndex = null;
    /**
     * Maps an album name alone to an album id, whichever artist owns it. It is used when a track
     * has an album name but no album artist.
     */
    public TreeMap albumNameIndex = null;
    /**
     * Name-to-row-id maps for Artists, Composers and Genres. Each map is also the monitor its
     * getOrCreate method synchronizes on. All five index maps use String.CASE_INSENSITIVE_ORDER,
     * so lookups ignore letter case.
     */
    public TreeMap artistIndex = null;
    public TreeMap composerIndex = null;
    public TreeMap genreIndex = null;

    /**
     * Localized display strings, read in onCreate. One of them is stored as SortName when a name
     * is replaced by the "<unknown>" placeholder row.
     */
    public String unknownAlbumName = null;
    public String unknownArtistName = null;
    public String unknownComposerName = null;
    public String unknownGenreName = null;

    /**
     * Lowercased names that the getOrCreate methods treat as missing. For example, an artist tag
     * of "Unknown Artist" lowercases to "unknown artist", is found in this list and maps to the
     * shared "<unknown>" artist row.
     */
    public ArrayList albumPlaceholders = null;
    public ArrayList genrePlaceholders = null;
    public ArrayList artistPlaceholders = null;
    public ArrayList composerPlaceholders = null;

    /**
     * Projection map for the genre and composer album queries. It turns grouped MediaInfo rows
     * into album rows: with groupBy AlbumId, each output row carries the album's fields plus
     * COUNT(*) as MediaCount, MAX(Year) and MAX(SourceType).
     */
    public HashMap albumProjection = null;
    /**
     * Used both to receive the reset and remove-local-media actions and to send the media-deleted
     * broadcast. These intents stay inside the app process.
     */
    public LocalBroadcastManager localBroadcastManager = null;

    // firebase

    public Integer userCount;
    /**
     * Current Firebase user as last seen by onCreate or the auth listener. Null means signed out,
     * and updateCloudAccount tears the cloud state down in that case.
     */
    public FirebaseUser user = null;
    /**
     * Holds one canonical Long per collection id, used as the obj token of
     * MSG_SAVE_LOCAL_PLAYLIST. Handler.removeMessages(what, obj) matches obj by identity, so
     * touchCollection reuses the stored instance to cancel the previous pending upload.
     * saveLocalPlaylistsToCloud drops the entry when the upload runs.
     */
    public LongSparseArray pendingCollectionUpdates = null;

    // real-time database

    public DatabaseReference databaseRef = null;
    /**
     * Realtime Database references, used only when App.isClassicPlayer is false.
     * updateCloudAccount creates them together on sign-in and nulls them together on sign-out, and
     * a null databaseRef is the signed-out test in that mode.
     */
    public DatabaseReference connectedInfoRef = null;
    public DatabaseReference userConnectionsRef = null;
    /**
     * Records whether userConnectionsListener is attached. setConnectionFlag adds the listener
     * only once, and updateCloudAccount removes it only when it was added.
     */
    public boolean userConnectionsListening = false;
    public Query playlistsQuery = null;
    /**
     * Set when an account is set up. The first playlist data to arrive from the cloud clears it
     * and queues one MSG_SAVE_LOCAL_PLAYLIST with a null id. That message uploads every Normal
     * local playlist that has no RemoteId yet.
     */
    public boolean pendingPlaylistSync = false;

    // firestore

    public ListenerRegistration connectionsListener = null;
    /**
     * Firestore listener registrations, used when App.isClassicPlayer is true. A null registration
     * means "not attached", and the attach code checks for null before adding one.
     */
    public ListenerRegistration playlistsListener = null;
    public ListenerRegistration stationsListener = null;
    public ListenerRegistration podcastsListener = null;
    public CollectionReference cloudPlaylistsRef = null;
    /**
     * The listener object behind podcastsListener, kept so that sign-out can call cancel on it as
     * well as removing the registration.
     */
    public NGPodcastProvider.PodcastListener podcastListener = null;

    /**
     * The users/<uid>/media collection, set for premium signed-in users. When it is null,
     * writeMetadata skips the cloud push and narrows its query to rows that have a LocalPath.
     */
    public CollectionReference cloudMediaRef = null;
    public ListenerRegistration cloudMediaListener = null;

    /**
     * Result of resolveTableAndWhere: the table to write and the WHERE clause. The clause is null
     * when the URI names the whole table and the caller gave no selection.
     */
    public static final class TableAndWhere {
        public String table;
        public String where;
    }

    /**
     * Payload of MSG_WRITE_METADATA. values are the caller's original values, still holding names
     * and FromCloud, not the id-resolved copy that update wrote to the table.
     */
    public static class WriteMetadataArgs {
        public String selection;
        public String[] selectionArgs;
        public ContentValues values;

        public WriteMetadataArgs(String selection, String[] selectionArgs, ContentValues values) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.values = values;
        }
    }

    /**
     * Database work with a label for logging. transact calls execute inside a transaction under
     * lock, while run opens the writable database under lock and calls execute without a
     * transaction.
     */
    public abstract class DatabaseRunnable implements Runnable {
        public String label;

        public DatabaseRunnable(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public abstract void execute(SupportSQLiteDatabase db);

        @Override
        public void run() {
            synchronized (lock) {
                SupportSQLiteDatabase db = openWritableDatabase();
                if (db != null) {
                    execute(db);
                    return;
                }
                LOG.info("can't run [" + label + "] as db is not available");
            }
        }
    }

    /**
     * Counts this account's active devices from users/<uid>/connections in Firestore and stores
     * the count in userCount. syncCloudListeners, cloud settings, stations and podcasts then react
     * to that count.
     */
    public EventListener<QuerySnapshot> connectionsEventListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
            if (e != null) {
                LOG.error("user connections onEvent error", e);
                return;
            }
            // Snapshots raised by this device's own unsent writes are skipped, so only
            // server-confirmed data is counted.
            if (documentSnapshots.getMetadata().hasPendingWrites()) {
                return;
            }
            int connectionCount = 0;
            for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
                String id = document.getId();
                // Any document whose id length is not 32 is deleted on the server and left out of
                // the count. Among the rest, only those with a timestamp younger than a week count
                // as active devices.
                if (id.length() != 32) {
                    document.getReference().delete();
                    continue;
                }
                Date date = document.getDate("timestamp");
                if (date == null) {
                    continue;
                }
                // Age is clamped at zero, so a timestamp ahead of the local clock still counts.
                // Example: a document stamped three days ago has age 259200000 ms, which is below
                // WEEK_IN_MILLIS (604800000), so it is counted.
                long age = Math.max(0, System.currentTimeMillis() - date.getTime());
                if (age < DateUtils.WEEK_IN_MILLIS) {
                    connectionCount++;
                }
            }
            // userCount stays null until the first count arrives, and syncCloudListeners returns
            // early while it is null. From here on the count chooses between live listeners (more
            // than one device) and one-time restores (one device or none).
            userCount = connectionCount;
            syncCloudListeners();
            Context context = getContext();
            SettingsUtils.syncCloudSettings(context);
            // Stations and podcasts get live listeners only when more than one device is active.
            // The null checks keep each listener from being attached more than once.
            if (userCount > 1) {
                if (stationsListener == null) {
                    stationsListener = FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                            .collection("stations").addSnapshotListener(new RadioTimeHelper.CloudListener(context));
                }
                if (podcastsListener == null) {
                    podcastListener = new NGPodcastProvider.PodcastListener(context, false);
                    podcastsListener = FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                            .collection("podcasts").addSnapshotListener(podcastListener);
                }
            }
            else if (!PrefUtils.getBoolean(context, "RestoredCloudPodcasts", false)) {
                // The flag is written before the fetch starts, so the one-device podcast restore
                // runs once per install even if the fetch fails.
                PrefUtils.putBoolean(context, "RestoredCloudPodcasts", true);
                FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                        .collection("podcasts").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    // A PodcastListener built with true is fed the single fetch
                                    // result as if it were a snapshot event, so the restore reuses
                                    // the live-update code.
                                    NGPodcastProvider.PodcastListener podcastListener = new NGPodcastProvider.PodcastListener(context, true);
                                    podcastListener.onEvent(task.getResult(), null);
                                }
                                else {
                                    LOG.error("error getting podcasts", task.getException());
                                }
                            }
                        });
            }
        }
    };

    /**
     * Follows the Realtime Database .info/connected flag and hands each value to
     * setConnectionFlag. That method writes this device's connection entry on each change from
     * false to true.
     */
    public ValueEventListener connectedListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            boolean connected = dataSnapshot.getValue(Boolean.class);
            setConnectionFlag(connected);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LOG.error(".info/connected onCancelled", databaseError.toException());
        }
    };

    public boolean connectionFlag = false;

    /**
     * Realtime Database counterpart of connectionsEventListener. Keys whose length is not 32 are
     * removed, entries holding a Long timestamp from within the last week are counted, and the
     * count goes to userCount before syncCloudListeners runs.
     */
    public ValueEventListener userConnectionsListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            int connectionCount = 0;
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                String id = child.getKey();
                if (id.length() != 32) {
                    child.getRef().removeValue();
                    continue;
                }
                Object value = child.getValue();
                // Entries whose value is not a Long stay on the server but are not counted.
                if (value instanceof Long) {
                    long timestamp = (Long)value;
                    long age = Math.max(0, System.currentTimeMillis() - timestamp);
                    if (age < DateUtils.WEEK_IN_MILLIS) {
                        connectionCount++;
                    }
                }
            }
            userCount = connectionCount;
            syncCloudListeners();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LOG.error("userConnectionsListener onCancelled: ", databaseError.toException());
        }
    };

    /**
     * Last USB connected state seen by stateReceiver. It starts false, so the first broadcast
     * reporting a connection counts as a change.
     */
    public boolean usbConnected = false;
    /**
     * Receives system broadcasts (registered on the context in onCreate) and app-local ones
     * (through localBroadcastManager). Every branch hands its work to workerHandler or to the
     * refresh debounce rather than doing it inline.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.info("onReceive: " + action);
            if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                boolean connected = intent.getBooleanExtra("connected", false);
                boolean stateDidChange = usbConnected != connected;
                usbConnected = connected;
                LOG.info("ACTION_USB_STATE: usbConnected=" + connected + " | stateDidChange=" + stateDidChange);
                // Only a connected-to-disconnected transition in classic mode queues
                // MSG_UPDATE_CLASSIC_MEDIA_ITEM. The message carries no obj, so startAirSyncScan
                // receives null.
                if (stateDidChange && !connected && App.isClassicPlayer) {
                    workerHandler.sendEmptyMessage(MSG_UPDATE_CLASSIC_MEDIA_ITEM);
                }
            }
            else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                // Goes through the 2000 ms debounce, so several scanner broadcasts close together
                // cause a single MSG_REFRESH_MEDIA.
                scheduleMediaRefresh();
            }
            else if ("android.provider.action.MTP_SESSION_END".equals(action)) {
                // At the end of an MTP session the refresh is queued with no delay, replacing any
                // pending debounced refresh.
                postMediaRefresh(0);
                if (App.isClassicPlayer) {
                    workerHandler.sendEmptyMessage(MSG_UPDATE_CLASSIC_MEDIA_ITEM);
                }
            }
            else if ("com.valreVel.action.RESET_DATABASE".equals(action)) {
                // Reset and remove-local-media arrive through localBroadcastManager and run on the
                // worker thread via their messages.
                workerHandler.sendEmptyMessage(MSG_RESET_DATABASE);
            }
            else if ("com.valreVel.action.REMOVE_LOCAL_MEDIA".equals(action)) {
                workerHandler.sendEmptyMessage(MSG_RUN_DELETE_LOCAL_MEDIA);
            }
            else {
                LOG.info("unhandled action: " + action);
            }
        }
    };

    // recently added, top played and top rated
    public long[] specialCollectionIds = new long[] { -2L, -3L, -4L };

    /**
     * Monitor that serializes database access across binder threads, the worker thread and the
     * main thread. Java monitors are reentrant, so applyBatch can hold it while the insert and
     * update calls it triggers take it again on the same thread.
     */
    public Object lock = new Object();

    /**
     * Message codes handled by workerCallback. Only their distinctness matters, and several
     * senders use them as the key for removeMessages debouncing.
     */
    private static final int MSG_SCAN_MEDIA = 1;
    private static final int MSG_REFRESH_MEDIA = 2;
    /**
     * Package-visible, unlike its neighbours, so other classes in this package can send the
     * cleanup message.
     */
    static final int MSG_CLEANUP_DATABASE = 4;
    private static final int MSG_RESET_DATABASE = 8;
    private static final int MSG_SYNC_PINNED = 9;
    private static final int MSG_COLLECTION_UPDATED = 10;
    private static final int MSG_WRITE_METADATA = 12;
    private static final int MSG_RUN_DELETE_LOCAL_MEDIA = 14;
    private static final int MSG_SYNC_CLOUD_PLAYLIST = 15;
    private static final int MSG_SAVE_LOCAL_PLAYLIST = 16;
    private static final int MSG_DELETE_CLOUD_PLAYLISTS = 17;
    private static final int MSG_UPDATE_CLASSIC_MEDIA_ITEM = 18;
    private static final int MSG_UPDATE_CLOUD_ACCOUNT = 19;
    private static final int MSG_UPGRADE_SIGNATURES = 20;
    private static final int MSG_APPLY_BATCH = 21;

    /**
     * Shared by workerHandler and mainHandler, so each message runs on the thread of whichever
     * handler it was sent to.
     */
    public Handler.Callback workerCallback = new Handler.Callback() {

        // Returns true for every handled code. An unknown what falls through to false, and Handler
        // then calls its own handleMessage.
        public final boolean dispatchMessage(Message msg) {
            Context context = getContext();
            switch(msg.what) {
                case MSG_SCAN_MEDIA: {
                    MediaLibraryService.Companion.startImport(context, msg.arg1 == 1);
                    return true;
                }
                case MSG_REFRESH_MEDIA: {
                    MediaLibraryService.Companion.startLocalScan(context);
                    return true;
                }
                case MSG_CLEANUP_DATABASE: {
                    removeOrphanedRecords();
                    return true;
                }
                case MSG_RESET_DATABASE: {
                    resetDatabase();
                    return true;
                }
                case MSG_SYNC_PINNED: {
                    DownloadService.startOfflineCache(context);
                    return true;
                }
                case MSG_COLLECTION_UPDATED: {
                    // obj is a Long collection id or null. The export is started in both cases,
                    // while the AirSync scan is queued only when an id is present.
                    MediaLibraryService.Companion.startPlaylistExport(context, (Long)msg.obj);
                    if (msg.obj != null) {
                        MediaLibraryService.Companion.startAirSyncScan(context, new MediaLibraryService.PlaylistUpdate((Long)msg.obj));
                    }
                    return true;
                }
                case MSG_WRITE_METADATA: {
                    // Runs on the worker thread about 2 s after update, keeping tag writing and
                    // the cloud push off the caller's thread.
                    writeMetadata(context, (WriteMetadataArgs) msg.obj);
                    return true;
                }
                case MSG_RUN_DELETE_LOCAL_MEDIA: {
                    deleteLocalMedia();
                    return true;
                }
                case MSG_SYNC_CLOUD_PLAYLIST: {
                    // A Pair of remote id (Firestore document id or Realtime Database key) and the
                    // parsed Playlist, built by the playlist listeners.
                    Pair pair = (Pair)msg.obj;
                    syncCloudPlaylist((String)pair.first, (Playlist)pair.second);
                    return true;
                }
                case MSG_SAVE_LOCAL_PLAYLIST: {
                    // obj is null for the post-sign-in sync of all unlinked playlists, and a
                    // collection id when touchCollection queued the message.
                    saveLocalPlaylistsToCloud((Long)msg.obj);
                    return true;
                }
                case MSG_DELETE_CLOUD_PLAYLISTS: {
                    unlinkCloudPlaylists();
                    return true;
                }
                case MSG_UPDATE_CLASSIC_MEDIA_ITEM: {
                    // obj is a MediaUpdate when update sends this message, or null when
                    // stateReceiver sends it.
                    MediaLibraryService.Companion.startAirSyncScan(context, (Parcelable)msg.obj);
                    return true;
                }
                case MSG_UPDATE_CLOUD_ACCOUNT: {
                    updateCloudAccount(true);
                    return true;
                }
                case MSG_UPGRADE_SIGNATURES: {
                    upgradeSignatures();
                    return true;
                }
                case MSG_APPLY_BATCH: {
                    try {
                        // Sent through the ContentResolver rather than run directly, so the batch
                        // lands in this provider's applyBatch and runs inside one transaction.
                        context.getContentResolver().applyBatch(NGMediaStore.authority, (ArrayList<ContentProviderOperation>) msg.obj);
                    }
                    catch (Exception e) {
                        LOG.error("apply ops error", e);
                    }
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean handleMessage(Message msg) {
            PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NGMediaProvider");
            wl.acquire();
            try {
                return dispatchMessage(msg);
            }
            catch (Exception e) {
                LOG.error("error handling background msg " + msg.what, e);
                return false;
            }
            finally {
                wl.release();
            }
        }
    };

    /**
     * Cache from a lowercased cumulative path such as "music/rock" to its Folders row id.
     * getOrCreateFolderId synchronizes on it. It is cleared whenever Folders rows are deleted or
     * the database is reset, because cached ids would otherwise point at rows that no longer
     * exist.
     */
    public HashMap<String, Long> folderIds = new HashMap<>();

    /**
     * Watches the platform MediaStore external audio URI and debounces a library refresh on each
     * change. registerMediaObserver registers it lazily, the first time openDatabase loads the
     * indexes. Its Handler is bound to the thread that constructs the provider.
     */
    public ContentObserver mediaObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LOG.info("mMediaObserver onChange uri=" + uri);
            scheduleMediaRefresh();
        }
    };

    public boolean mediaObserverRegistered = false;

    /**
     * Single-shot read of all playlists owned by the user, used for the one-device restore. Each
     * child becomes a MSG_SYNC_CLOUD_PLAYLIST, and a pending local upload is queued right after
     * them with no delay.
     */
    public ValueEventListener playlistsValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                handlePlaylistSnapshot(child, "playlistsValueListener onDataChange");
            }
            if (pendingPlaylistSync) {
                pendingPlaylistSync = false;
                workerHandler.sendEmptyMessage(MSG_SAVE_LOCAL_PLAYLIST);
            }
        }

        @Override
        public void onCancelled(DatabaseError de) {
            LOG.error("playlistsValueListener onCancelled: " + de);
        }
    };

    public boolean playlistsChildListening = false;

    /**
     * Live Realtime Database listener for multi-device accounts. Additions and changes are synced,
     * while removals and moves are only logged. A playlist deleted on a listening device is marked
     * trashed by removePlaylistFiles, so it arrives here as a change.
     */
    public ChildEventListener playlistsChildListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            handlePlaylistSnapshot(dataSnapshot, "playlistsChildListener onChildAdded");
            // Only the first child event after account setup finds pendingPlaylistSync set. The
            // upload of unlinked local playlists then waits 5000 ms, while the other initial
            // children are already queued on the worker ahead of it.
            if (pendingPlaylistSync) {
                pendingPlaylistSync = false;
                workerHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLIST, 5000);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            handlePlaylistSnapshot(dataSnapshot, "playlistsChildListener onChildChanged");
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            LOG.info("playlistsChildListener onChildRemoved: " + dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            LOG.info("playlistsChildListener onChildMoved: " + dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LOG.error("playlistsChildListener onCancelled: " + databaseError);
        }
    };

    /**
     * Firestore playlist listener for classic mode; syncCloudListeners also feeds it the one-shot
     * get result. Every added, modified or removed document that parses as a Playlist is queued
     * for syncCloudPlaylist, which tells the cases apart by the trashed flag and the dates.
     */
    public EventListener playlistsEventListener = new EventListener<QuerySnapshot>() {

        @Override
        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
            if (e != null) {
                LOG.error("playlists onEvent error", e);
                return;
            }
            if (documentSnapshots.getMetadata().hasPendingWrites()) {
                return;
            }
            List<DocumentChange> documentChanges = documentSnapshots.getDocumentChanges();
            for (DocumentChange dc : documentChanges) {
                // The change type is only logged and does not alter what happens next.
                switch (dc.getType()) {
                    case ADDED:
                        LOG.info("New playlist: " + dc.getDocument().getId());
                        break;
                    case MODIFIED:
                        LOG.info("Modified playlist: " + dc.getDocument().getId());
                        break;
                    case REMOVED:
                        LOG.info("Removed playlist: " + dc.getDocument().getId());
                        break;
                }

                DocumentSnapshot document = dc.getDocument();
                // A document that does not convert to a Playlist yields null, and that change is
                // skipped.
                Playlist playlist = document.toObject(Playlist.class);
                if (playlist == null) {
                    continue;
                }
                Message msg = workerHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST,
                        new Pair(document.getId(), playlist));
                workerHandler.sendMessage(msg);
            }
            if (pendingPlaylistSync) {
                pendingPlaylistSync = false;
                workerHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLIST, 5000);
            }
        }
    };

    /**
     * Applies cloud media metadata to local rows. Each document id is a track Signature, and its
     * short field keys (t, ar, al, aa, c, g, tr, y, r, pc) map to the column names that update
     * understands. It is used live when several devices are active, and once, with a get result,
     * for the one-device restore.
     */
    public EventListener mediaEventListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
            if (e != null) {
                LOG.error("media onEvent error", e);
                return;
            }
            // apply to local db in batches
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (DocumentSnapshot document : documentSnapshots) {
                ContentValues values = new ContentValues();
                if (document.contains("t")) {
                    values.put("Title", document.getString("t"));
                }
                if (document.contains("ar")) {
                    values.put("ArtistName", document.getString("ar"));
                }
                if (document.contains("al")) {
                    values.put("AlbumName", document.getString("al"));
                }
                if (document.contains("aa")) {
                    values.put("AlbumArtistName", document.getString("aa"));
                }
                if (document.contains("c")) {
                    values.put("ComposerName", document.getString("c"));
                }
                if (document.contains("g")) {
                    values.put("GenreName", document.getString("g"));
                }
                if (document.contains("tr")) {
                    values.put("TrackNumber", document.getLong("tr"));
                }
                if (document.contains("y")) {
                    values.put("Year", document.getLong("y"));
                }
                if (document.contains("r")) {
                    values.put("UserRating", document.getLong("r"));
                }
                if (document.contains("pc")) {
                    values.put("PlayCount", document.getLong("pc"));
                }
                if (values.size() > 0) {
                    // FromCloud marks these values as coming from the cloud. update drops the key
                    // before writing, but it stays in the values handed to writeMetadata, which
                    // then skips pushing them back to the cloud.
                    values.put("FromCloud", true);
                    // The selection is by Signature, so a document with no matching local track
                    // updates zero rows and is ignored.
                    ContentProviderOperation op = ContentProviderOperation
                            .newUpdate(NGMediaStore.Media.mediaUri)
                            .withSelection("Signature=?", new String[]{document.getId()})
                            .withValues(values).build();
                    operations.add(op);
                }
            }
            // The whole snapshot becomes one MSG_APPLY_BATCH, so the updates are applied on the
            // worker thread in a single transaction.
            if (operations.size() > 0) {
                workerHandler.sendMessage(workerHandler
                        .obtainMessage(MSG_APPLY_BATCH, operations));
            }
        }
    };

    /**
     * True when values carry any of the ten metadata columns that writeMetadata can write to file
     * tags or to the cloud. update uses it to decide whether a media update schedules
     * MSG_WRITE_METADATA.
     */
    public static boolean hasMetadataValues(ContentValues values) {
        return values.containsKey("Title") ||
                values.containsKey("ArtistName") ||
                values.containsKey("AlbumName") ||
                values.containsKey("AlbumArtistName") ||
                values.containsKey("ComposerName") ||
                values.containsKey("GenreName") ||
                values.containsKey("TrackNumber") ||
                values.containsKey("Year") ||
                values.containsKey("UserRating") ||
                values.containsKey("PlayCount");
    }

    // public interface

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) {
        // Runs the whole batch in one transaction under lock. super.applyBatch calls insert,
        // update and delete for each operation, and those calls take lock again on this thread.
        // Any exception is logged, the transaction rolls back and null is returned instead of
        // results. Null is also returned when the database can't be opened.
        enforceCallerAllowed();
        synchronized(lock) {
            SupportSQLiteDatabase writable = openWritableDatabase();
            if (writable == null) {
                return null;
            }
            ContentProviderResult[] results = null;
            writable.beginTransaction();
            try {
                results = super.applyBatch(operations);
                writable.setTransactionSuccessful();
            }
            catch (Exception e) {
                LOG.error("applyBatch error", e);
            }
            finally {
                writable.endTransaction();
            }
            return results;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        enforceCallerAllowed();
        synchronized(lock) {
            int numInserted = 0;
            SupportSQLiteDatabase writable = openWritableDatabase();
            if (writable != null) {
                writable.beginTransaction();
                try {
                    // For media URIs, insertRow removes name keys from each ContentValues element
                    // and adds id keys, so the caller's array elements are changed in place.
                    for (ContentValues v : values) {
                        if (insertRow(writable, uri, v) != null) {
                            numInserted++;
                        }
                    }
                    writable.setTransactionSuccessful();
                    // Notifications go out only when at least one row was inserted. A media insert
                    // also signals the composer, folder and genre URIs, because resolving its
                    // names may have created rows there.
                    if (numInserted > 0) {
                        notifyUriChanged(uri);
                        if (NGMediaStore.Media.mediaUri.equals(uri)) {
                            notifyUriChanged(NGMediaStore.Composer.composerUri);
                            notifyUriChanged(NGMediaStore.Folder.folderUri);
                            notifyUriChanged(NGMediaStore.Genre.genreUri);
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception returns 0. Unless setTransactionSuccessful was already
                    // reached, the finally block rolls the whole batch back.
                    LOG.error("NGMediaProvider", "bulkInsert error", e);
                    return 0;
                }
                finally {
                    writable.endTransaction();
                }
            }
            return numInserted;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Public deletes pass isRemoteOnly false, so deleting a linked playlist also trashes or
        // removes its cloud copy.
        return deleteRows(uri, selection, selectionArgs, false);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, but the caller check still runs.
        enforceCallerAllowed();
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforceCallerAllowed();
        synchronized(lock) {
            SupportSQLiteDatabase writable = openWritableDatabase();
            if (writable != null) {
                Uri newUri = null;
                try {
                    // Unlike bulkInsert, there is no explicit transaction here and only the given
                    // URI is notified.
                    newUri = insertRow(writable, uri, values);
                    if (newUri != null) {
                        notifyUriChanged(uri);
                    }
                }
                catch (Exception e) {
                    LOG.error("NGMediaProvider", "insert error", e);
                    return null;
                }
                return newUri;
            }
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // The worker thread and both handlers are created before the receivers and the auth
        // listener are registered, because those callbacks send messages to them. The localized
        // names and placeholder lists are also set before any write can resolve names.
        Context context = getContext();
        ownUid = android.os.Process.myUid();

        HandlerThread workerThread = new HandlerThread("NGMediaProvider");
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper(), workerCallback);
        // No Looper is given, so this handler belongs to the thread running onCreate.
        mainHandler = new Handler(workerCallback);
        // EventBus delivers ScanCompletedEvent to onScanCompletedEvent on the main thread.
        EventBus.getDefault().register(this);

        unknownAlbumName = context.getString(R.string.unknown_album);
        unknownArtistName = context.getString(R.string.unknown_artist);
        unknownComposerName = context.getString(R.string.unknown_composer);
        unknownGenreName = context.getString(R.string.unknown_genre);

        // Placeholder lists are compared against lowercased input, so every entry must itself be
        // lowercase.
        albumPlaceholders = new ArrayList<>(Arrays.asList(
                "<unknown>", "unknown album", "unknown", "album",
                "mp3", "movies", "videos"));
        genrePlaceholders = new ArrayList<>(Arrays.asList(
                "<unknown>", "unknown", "unclassifiable"));
        artistPlaceholders = new ArrayList<>(Arrays.asList(
                "<unknown>", "unknown artist", "unknown", "artist"));
        composerPlaceholders = new ArrayList<>(Arrays.asList(
                "<unknown>", "unknown composer", "unknown", "composer"));

        albumProjection = new HashMap<>();
        albumProjection.put("_id", "AlbumId AS _id");
        albumProjection.put("DateAdded", "AlbumDateAdded AS DateAdded");
        albumProjection.put("AlbumName", "AlbumName");
        albumProjection.put("SortAlbumName", "SortAlbumName");
        albumProjection.put("ArtistId", "AlbumArtistId AS ArtistId");
        albumProjection.put("ArtistName", "AlbumArtistName AS ArtistName");
        albumProjection.put("SortArtistName", "SortAlbumArtistName AS SortArtistName");
        albumProjection.put("MediaCount", "COUNT(*) AS MediaCount");
        albumProjection.put("Year", "MAX(Year) AS Year");
        albumProjection.put("ArtworkLocalPath", "AlbumArtworkLocalPath AS ArtworkLocalPath");
        albumProjection.put("ArtworkVibrantColor", "AlbumArtworkVibrantColor AS ArtworkVibrantColor");
        albumProjection.put("MaxSourceType", "MAX(SourceType) AS MaxSourceType");
        albumProjection.put("Pinned", "AlbumPinned AS Pinned");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.setPriority(Integer.MAX_VALUE);
        // The data scheme is required. The scanner-finished intent carries a file: URI, and an
        // intent filter without a data scheme does not match intents that have data.
        filter.addDataScheme("file");
        ContextCompat.registerReceiver(context, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // USB state and MTP session-end broadcasts are received only in classic mode.
        if (App.isClassicPlayer) {
            filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_STATE");
            filter.addAction("android.provider.action.MTP_SESSION_END");
            ContextCompat.registerReceiver(context, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // These two actions are app-local, so they are registered through LocalBroadcastManager
        // rather than as system broadcasts.
        filter = new IntentFilter();
        filter.addAction("com.valreVel.action.RESET_DATABASE");
        filter.addAction("com.valreVel.action.REMOVE_LOCAL_MEDIA");
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(stateReceiver, filter);

        // Created before the auth code below, since cloud callbacks can lead to touchCollection,
        // which reads it.
        pendingCollectionUpdates = new LongSparseArray();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A user who is already signed in is set up at once with cleanup false, so no verification
        // email is sent at startup.
        if ((user = auth.getCurrentUser()) != null) {
            updateCloudAccount(false);
        }
        auth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser newUser = firebaseAuth.getCurrentUser();
                // A callback that leaves the same FirebaseUser reference in place is ignored.
                if (user == newUser) {
                    return;
                }
                user = newUser;
                // Sign-out is handled at once on the calling thread: it tears down the listeners
                // and queues the unlinking of cloud playlists.
                if (user == null) {
                    updateCloudAccount(true);
                }
                else {
                    // debounce repeated sign-in callbacks by 1 second
                    mainHandler.removeMessages(MSG_UPDATE_CLOUD_ACCOUNT);
                    mainHandler.sendEmptyMessageDelayed(MSG_UPDATE_CLOUD_ACCOUNT, 1000);
                }
            }
        });
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanCompletedEvent(MediaLibraryService.ScanCompletedEvent event) {
        LOG.info("onScanCompletedEvent");
        // A finished scan is one of the two conditions syncCloudListeners waits for; the other is
        // a known userCount.
        scanFinished = true;
        syncCloudListeners();
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // Serves read-only files for two URI shapes. Artwork file URIs start with
        // NGMediaStore.fileUri, and media/<id> URIs resolve to the track's LocalPath. Any other
        // URI leaves path null and returns null.
        enforceCallerAllowed();
        String path = null;
        // first check if this is an artwork uri
        if (uri.toString().startsWith(NGMediaStore.fileUri)) {
            // The rest of the URI after the fileUri prefix is taken as the file path.
            path = uri.toString().substring(NGMediaStore.fileUri.length());
            String fileName = new File(path).getName();
            // make sure the path includes colorIndex
            if (!fileName.contains("-")) {
                // A file name without '-' gets "-" plus the medium artwork size appended, so
                // .../artwork/abc is opened as .../artwork/abc-<size>.
                path = String.format(Locale.US, "%s-%d", path, ArtworkUtils.Companion.getMediumArtworkSize(getContext()));
            }
            // only a file inside the artwork folder of one of the app's files dirs is opened
            String normalPath = new File(path).toPath().normalize().toString();
            // The path is normalized first, so segments such as .. are resolved before the prefix
            // test. A path that normalizes to somewhere outside the artwork folders raises
            // FileNotFoundException.
            boolean inArtworkFolder = normalPath.startsWith(ArtworkUtils.Companion.getArtworkDirectory(getContext()) + File.separator);
            for (File dir : FileUtils.getExternalFilesDirs(getContext())) {
                inArtworkFolder |= normalPath.startsWith(new File(dir, "artwork").getPath() + File.separator);
            }
            if (!inArtworkFolder) {
                throw new FileNotFoundException(path);
            }
        }
        // else assume its a media id and grab its local path
        else if (URI_MATCHER.match(uri) == MEDIA_ID) {
            Cursor c = null;
            try {
                String[] projection = new String[]{"LocalPath"};
                // The id is the second path segment, for example 57 in media/57, which URI_MATCHER
                // has already checked is numeric.
                String selection = "_id=" + uri.getPathSegments().get(1);
                c = queryTable("Media", projection, selection, null, null, null, null);
                // A missing row or a NULL LocalPath leaves path null. A query exception is logged
                // and treated the same way.
                path = c != null && c.moveToNext() ? c.getString(0) : null;
            } catch (Exception e) {
                LOG.error("error querying path for " + uri, e);
            } finally {
                MiscUtils.closeQuietly(c);
            }
        }
        // Returns null, not an exception, when nothing resolved to a path.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // ParcelFileDescriptor.open throws FileNotFoundException when the file is absent. The
        // descriptor covers the whole file, from offset 0 to its current length.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, 0, file.length());
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts,
            CancellationSignal signal) throws  FileNotFoundException {
        // The cancellation signal is ignored and the call goes to the three-argument form.
        return openTypedAssetFile(uri, mimeType, opts);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        enforceCallerAllowed();
        // Raw file opening is not offered: after the caller check every request gets null, and
        // openTypedAssetFile is the way to read files.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
        return openFile(uri, mode);
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selectionIn, String[] selectionArgs, String sort) {
        // Builds a SELECT for the matched URI with SQLiteQueryBuilder, adding an id filter from
        // the path when the URI names one row, then runs it on the Room database under lock.
        // Unknown URIs throw UnsupportedOperationException, while database errors are logged and
        // yield null.
        enforceCallerAllowed();
        String sortBy = sort, groupBy = null, having = null;
        String projection[] = projectionIn, selection = selectionIn;
        int match = URI_MATCHER.match(uri);
        Uri notificationUri = uri;
        Context context = getContext();
        // localOnly=true switches the artist, album, genre and composer URIs to their Local*
        // views. It also limits the genre and composer album lists to rows that have a LocalPath.
        boolean localOnly = uri.getBooleanQueryParameter("localOnly", false);
        // The limit query parameter becomes the LIMIT clause. The top-played special collection
        // overrides it with 25.
        String limitValue = uri.getQueryParameter("limit");

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (match) {
            case MEDIA: {
                builder.setTables("MediaInfo");
                break;
            }
            case MEDIA_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("MediaInfo");
                break;
            }
            case MEDIA_ARTWORK: {
                builder.setTables("Media INNER JOIN Artwork ON Media.ArtworkId = Artwork._id");
                builder.appendWhere("Media._id=" + uri.getPathSegments().get(1));
                break;
            }
            case ARTWORK: {
                builder.setTables("Artwork");
                break;
            }
            case ARTWORK_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("Artwork");
                break;
            }
            case COLLECTION: {
                builder.setTables("CollectionInfo");
                break;
            }
            case COLLECTION_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("CollectionInfo");
                break;
            }
            case COLLECTION_ARTWORK: {
                builder.setTables("Collections INNER JOIN Artwork ON Collections.ArtworkId = Artwork._id");
                builder.appendWhere("Collections._id=" + uri.getPathSegments().get(1));
                break;
            }
            case COLLECTION_MEMBERS_ONLY:
            case COLLECTION_MEMBERS: {
                // The collection id comes from the path for collection/<id>/members. For
                // collection/members it comes from a caller selection of exactly CollectionId=?
                // (spaces ignored), and in that case the selection and its arguments are consumed.
                Long collectionId = null;
                // primary path for specific collectionId
                if (match == COLLECTION_MEMBERS) {
                    collectionId = Long.parseLong(uri.getPathSegments().get(1));
                }
                // fallback path for indirect collectionId
                else if (selection != null && selection.replace(" ", "").equals(
                        "CollectionId=?")) {
                    collectionId = Long.parseLong(selectionArgs[0]);
                    selection = null;
                    selectionArgs = null;
                }
                // negative ids are the special collections
                if (collectionId != null && collectionId < 0) {
                    // Special collections have no Collection_Media rows. Their members are
                    // computed directly from MediaInfo with the filters chosen below.
                    builder.setTables("MediaInfo");
                    // in this case, map "MediaId" to "_id" so cursors are correct
                    if (projectionIn != null) {
                        // A caller asking for MediaId from a special collection gets the row's _id
                        // in that position. [MediaId, Title] becomes [_id, Title] by editing the
                        // caller's array in place. [_id, MediaId, Title] becomes a new array [_id,
                        // Title], because _id is already present.
                        int mediaIdExists = -1, idExists = -1;
                        for (int i = 0; i < projectionIn.length; i++) {
                            if (projectionIn[i].equals("MediaId")) {
                                mediaIdExists = i;
                            }
                            else if (projectionIn[i].equals("_id")) {
                                idExists = i;
                            }
                        }
                        if (mediaIdExists != -1) {
                            if (idExists == -1) {
                                projectionIn[mediaIdExists] = "_id";
                            }
                            else {
                                projection = new String[projectionIn.length - 1];
                                int j = 0;
                                for (int i = 0; i < projectionIn.length; i++) {
                                    if (i != mediaIdExists) {
                                        projection[j++] = projectionIn[i];
                                    }
                                }
                            }
                        }
                    }
                    // -2 is recently added audio. DateAdded is compared in seconds, so the cutoff
                    // divides the current millisecond time by 1000 before subtracting.
                    if (collectionId == -2L) {
                        if (sortBy == null) {
                            sortBy = SORT_BY_DATE;
                        }
                        builder.appendWhere("Type=" + String.valueOf(NGMediaStore.MediaType.Audio.getValue()));
                        // two weeks, in seconds
                        long twoWeeksAgo = System.currentTimeMillis() / 1000L - 1209600L;
                        builder.appendWhere(" AND DateAdded > " + String.valueOf(twoWeeksAgo));
                    } else if (collectionId == -3L) {
                        // -3 is top played: at most 25 rows with PlayCount above zero, replacing
                        // any limit the caller gave.
                        limitValue = "25";
                        if (sortBy == null) {
                            sortBy = SORT_BY_PLAYCOUNT;
                        }
                        builder.appendWhere("PlayCount > 0");
                    } else if (collectionId == -4L) {
                        if (sortBy == null) {
                            sortBy = SORT_BY_RATING;
                        }
                        // -4 is top rated: rows whose UserRating is greater than 3.
                        builder.appendWhere("UserRating > 3");
                    } else {
                        // Any other negative id has no definition here and is rejected.
                        throw new UnsupportedOperationException("unknown collectionId: " +
                                collectionId);
                    }
                }
                else {
                    // Ordinary collections join Collection_Media to MediaInfo on Signature and
                    // default to the stored PlayOrder.
                    if (sortBy == null) {
                        sortBy = "PlayOrder";
                    }
                    if (projection != null) {
                        // qualify _id and MediaId to avoid ambiguity between the joined tables
                        for (int i = 0; i < projection.length; i++) {
                            if (projection[i].equals("_id")) {
                                // Both joined tables have an _id, so a bare _id or MediaId in the
                                // caller's array is rewritten in place: _id becomes the membership
                                // row id and MediaId the media row id.
                                projection[i] = "Collection_Media._id AS _id";
                            }
                            else if (projection[i].equals("MediaId")) {
                                projection[i] = "MediaInfo._id AS MediaId";
                            }
                        }
                    }
                    if (selection != null) {
                        // Every "_id" substring in the selection is qualified the same way, so
                        // _id=? targets the membership row.
                        selection = selection.replace("_id", "Collection_Media._id");
                    }
                    builder.setTables("Collection_Media, MediaInfo");
                    builder.appendWhere("MediaInfo.Signature = Collection_Media.Signature");
                    // With collection/members and no CollectionId=? selection, collectionId stays
                    // null and memberships of all collections are returned.
                    if (collectionId != null) {
                        builder.appendWhere(" AND CollectionId = " + collectionId);
                    }
                }
                break;
            }
            case SOURCES: {
                builder.setTables("Sources");
                break;
            }
            case SOURCES_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("Sources");
                break;
            }
            case FOLDER: {
                builder.setTables("FolderInfo");
                break;
            }
            case FOLDER_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("FolderInfo");
                break;
            }
            case ARTISTS: {
                builder.setTables(localOnly ? "LocalArtistInfo" : "ArtistInfo");
                break;
            }
            case ALBUMARTISTS: {
                builder.setTables(localOnly ? "LocalAlbumArtistInfo" : "AlbumArtistInfo");
                // Album-artist cursors observe albumArtistUri. update also notifies that URI for
                // ALBUMARTISTS writes.
                notificationUri = NGMediaStore.Artist.albumArtistUri;
                break;
            }
            case ARTISTS_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("Artists");
                break;
            }
            case GENRES: {
                builder.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
                break;
            }
            case GENRES_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
                break;
            }
            case GENRE_ALBUMS: {
                builder.setTables("MediaInfo");
                // Restricts the list to MediaInfo rows with TYPE=2. groupBy AlbumId with
                // albumProjection then yields one row per album.
                builder.appendWhere("TYPE=2");
                if (localOnly) {
                    builder.appendWhere(" AND LocalPath IS NOT NULL");
                }
                builder.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE GenreId="
                        + uri.getPathSegments().get(1) + ")");
                // With a projection map set, the caller's column names are translated through
                // albumProjection.
                builder.setProjectionMap(albumProjection);
                groupBy = "AlbumId";
                break;
            }
            case ALBUMS: {
                builder.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
                break;
            }
            case ALBUMS_ID: {
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
                break;
            }
            case ALBUM_ARTWORK: {
                builder.setTables("Albums INNER JOIN Artwork ON Albums.ArtworkId = Artwork._id");
                builder.appendWhere("Albums._id=" + uri.getPathSegments().get(1));
                break;
            }
            case COMPOSERS: {
                builder.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
                break;
            }
            case COMPOSERS_ID: {
                builder.appendWhere("_id="+ uri.getPathSegments().get(1));
                builder.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
                break;
            }
            case COMPOSERS_ALBUMS: {
                builder.setTables("MediaInfo");
                builder.appendWhere("TYPE=2");
                if (localOnly) {
                    builder.appendWhere(" AND LocalPath IS NOT NULL");
                }
                builder.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE ComposerId="
                        + uri.getPathSegments().get(1) + ")");
                builder.setProjectionMap(albumProjection);
                groupBy = "AlbumId";
                break;
            }
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        Cursor c = null;
        try {
            synchronized (lock) {
                SupportSQLiteDatabase db = openReadableDatabase();
                if (db != null) {
                    // A FOLDER_ID query that asks only for Path gets a one-row MatrixCursor from
                    // queryFolderPath, which walks the folder's parent chain.
                    if (match == FOLDER_ID && projection != null && projection.length == 1 &&
                            "Path".equals(projection[0])) {
                        c = queryFolderPath(db, Long.valueOf(uri.getPathSegments().get(1)));
                    }
                    else {
                        // A null selectionArgs is replaced with an empty array before
                        // SupportSQLiteDatabase.query is called.
                        c = db.query(builder.buildQuery(projection, selection, groupBy, having,
                            sortBy, limitValue), selectionArgs != null ? selectionArgs : new String[0]);
                    }
                    if (c != null) {
                        // Observers of notificationUri, usually the request URI itself, are told
                        // when notifyUriChanged fires for it.
                        c.setNotificationUri(context.getContentResolver(), notificationUri);
                    }
                }
                return c;
            }
        } catch (Exception e) {
            // c is still null here unless setNotificationUri failed, so an error usually returns
            // null.
            LOG.error("query error", e);
            return c;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // For media URIs, names in the values are resolved to ids before the row update, creating
        // artist, album, composer, genre and folder rows when needed, and follow-up work is queued
        // afterwards. Collections get SortName and DateModified handling; other tables are updated
        // as given. Returns the number of rows changed, or 0 when the database is unavailable.
        enforceCallerAllowed();
        int match = URI_MATCHER.match(uri);
        Uri notificationUri = uri;
        int count = 0;

        synchronized (lock) {
            SupportSQLiteDatabase writable = openWritableDatabase();
            if (writable == null) {
                return count;
            }

            TableAndWhere tableAndWhere = resolveTableAndWhere(uri, match, selection);

            if (match == MEDIA || match == MEDIA_ID) {
                // Works on a copy, so the caller's values keep their names and FromCloud for the
                // later metadata write.
                ContentValues updatedValues = new ContentValues(values);
                updatedValues.remove("FromCloud");

                String artistName = updatedValues.getAsString("ArtistName");
                updatedValues.remove("ArtistName");
                long artistId = -1;
                // An empty or missing ArtistName is dropped without changing ArtistId.
                // ComposerName and GenreName below differ: their presence alone, even empty, maps
                // to the "<unknown>" row.
                if (!TextUtils.isEmpty(artistName)) {
                    artistId = getOrCreateArtistId(writable, artistName);
                    if (artistId != -1) {
                        updatedValues.put("ArtistId", artistId);
                    }
                }

                String albumName = updatedValues.getAsString("AlbumName");
                updatedValues.remove("AlbumName");
                String albumArtistName = updatedValues.getAsString("AlbumArtistName");
                updatedValues.remove("AlbumArtistName");

                long albumId = -1;
                long albumArtistId = -1;
                // With both album and album artist given, the album is keyed by the album artist.
                // For example, AlbumName "Hits" with AlbumArtistName "Various" resolves to the
                // "hits|<id of Various>" entry. An AlbumArtistName without an AlbumName is dropped
                // and changes nothing.
                if (!TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(albumArtistName)) {
                    albumArtistId = getOrCreateArtistId(writable, albumArtistName);
                    if (albumArtistId != -1) {
                        albumId = getOrCreateAlbumId(writable, albumName, albumArtistId);
                        if (albumId != -1) {
                            updatedValues.put("AlbumId", albumId);
                        }
                    }
                }
                else if (!TextUtils.isEmpty(albumName)) {
                    // without an album artist, reuse an existing album of that name
                    albumId = findAlbumIdByName(albumName);
                    // When no album with that name exists yet, one is created under the track
                    // artist resolved above. Without a track artist it goes under the "<unknown>"
                    // artist, since getOrCreateArtistId maps null to that row.
                    if (albumId == -1) {
                        albumId = getOrCreateAlbumId(writable, albumName,
                                artistId != -1 ? artistId : getOrCreateArtistId(writable, null));
                    }
                    if (albumId != -1) {
                        updatedValues.put("AlbumId", albumId);
                    }
                }

                if (updatedValues.containsKey("ComposerName")) {
                    String composerName = updatedValues.getAsString("ComposerName");
                    updatedValues.remove("ComposerName");
                    long composerId = getOrCreateComposerId(writable, composerName);
                    if (composerId != -1) {
                        updatedValues.put("ComposerId", composerId);
                    }
                }

                if (updatedValues.containsKey("GenreName")) {
                    String genreName = updatedValues.getAsString("GenreName");
                    updatedValues.remove("GenreName");
                    long genreId = getOrCreateGenreId(writable, genreName);
                    if (genreId != -1) {
                        updatedValues.put("GenreId", genreId);
                    }
                }

                // folder path needs to be resolved to an ID
                resolveFolderValues(writable, updatedValues);

                // tableAndWhere.where already combines the path id with the caller's selection.
                count = writable.update(tableAndWhere.table, 0, updatedValues,
                        tableAndWhere.where, selectionArgs);
                if (count > 0) {
                    // Rating and play-count changes touch special collections -4 and -3, which
                    // bumps their DateModified.
                    if (updatedValues.containsKey("UserRating")) {
                        touchCollectionDefault(writable, -4L);
                    }
                    if (updatedValues.containsKey("PlayCount")) {
                        touchCollectionDefault(writable, -3L);
                    }
                    // In classic mode, play and rating changes made through media/<id> URIs are
                    // passed to the AirSync scan as a MediaUpdate.
                    if (App.isClassicPlayer && match == MEDIA_ID &&
                            (updatedValues.containsKey("LastPlayDate") ||
                            updatedValues.containsKey("PlayCount") ||
                            updatedValues.containsKey("UserRating"))) {
                        long mediaId = Long.parseLong(uri.getPathSegments().get(1));
                        workerHandler.sendMessage(workerHandler
                                .obtainMessage(MSG_UPDATE_CLASSIC_MEDIA_ITEM,
                                        new MediaLibraryService.MediaUpdate(mediaId, updatedValues)));
                    }
                    // Any resolved artist or album id, whether new or existing, schedules artwork
                    // work for albums and artists.
                    if (albumId != -1 || albumArtistId != -1 || artistId != -1) {
                        ArtworkService.Companion.scheduleAlbumAndArtistArtwork(getContext());
                    }
                    // Checked against the caller's values, because the names have already been
                    // removed from updatedValues.
                    if (hasMetadataValues(values)) {
                        Set<String> keys = updatedValues.keySet();
                        // if we touched any "*Id" keys then schedule async cleanup
                        for (String key : keys) {
                            // Writing any key ending in Id (ArtistId, AlbumId, GenreId,
                            // ComposerId, FolderId and similar) may leave old rows unreferenced.
                            // Orphan cleanup is therefore debounced to run 1 s after the last such
                            // update.
                            if (key.endsWith("Id")) {
                                workerHandler.removeMessages(MSG_CLEANUP_DATABASE);
                                workerHandler.sendEmptyMessageDelayed(
                                        MSG_CLEANUP_DATABASE, 1000);
                                break;
                            }
                        }
                        // The metadata write is not debounced: each qualifying update queues its
                        // own message, 2 s later.
                        Message msg = workerHandler.obtainMessage(MSG_WRITE_METADATA,
                                new WriteMetadataArgs(tableAndWhere.where, selectionArgs, values));
                        workerHandler.sendMessageDelayed(msg, 2000);
                    }
                }
            } else {
                // Tables other than media and collections are written with the caller's values
                // unchanged.
                if (match != COLLECTION && match != COLLECTION_ID) {
                    count = writable.update(tableAndWhere.table, 0, values,
                            tableAndWhere.where, selectionArgs);
                }
                else {
                    ContentValues collectionValues = new ContentValues(values);
                    // When the caller gives only Name, SortName is set to the same value.
                    if (!collectionValues.containsKey("SortName")) {
                        String name = collectionValues.getAsString("Name");
                        if (!TextUtils.isEmpty(name)) {
                            collectionValues.put("SortName", name);
                        }
                    }
                    // FromCloud is stripped before the write and passed to touchCollection, which
                    // uploads the playlist only when the change did not come from the cloud.
                    Boolean fromCloud = collectionValues.getAsBoolean("FromCloud");
                    collectionValues.remove("FromCloud");
                    count = writable.update(tableAndWhere.table, 0,
                            collectionValues, tableAndWhere.where, selectionArgs);
                    // Only an update through collection/<id> that includes DateModified counts as
                    // an edit of the playlist. Updates without it, such as the RemoteId write-back
                    // through collectionUri, trigger no upload.
                    if (count != 0 && match == COLLECTION_ID && collectionValues.containsKey("DateModified")) {
                        touchCollection(writable, Long.parseLong(uri.getPathSegments().get(1)), fromCloud);
                    }
                }
            }
        }

        if (count > 0) {
            // A change to Pinned queues the offline-cache sync on mainHandler, debounced to 1 s.
            if (values.containsKey("Pinned")) {
                mainHandler.removeMessages(MSG_SYNC_PINNED);
                mainHandler.sendEmptyMessageDelayed(MSG_SYNC_PINNED, 1000);
            }
            // notificationUri is the request URI; the ALBUMARTISTS test maps it to albumArtistUri.
            notifyUriChanged(match == ALBUMARTISTS ? NGMediaStore.Artist.albumArtistUri : notificationUri);
        }

        return count;
    }

    // private

    public final SupportSQLiteOpenHelper getOpenHelper() {
        // Taken under lock, the same monitor that the database operations hold.
        synchronized (lock) {
            return MediaDatabase.Companion.get(getContext()).getOpenHelper();
        }
    }

    /**
     * Maps a writable URI to its base table and WHERE clause. For example, media/42 with selection
     * Pinned=1 gives table Media and where "_id=42 AND (Pinned=1)". The caller's selection is
     * wrapped in parentheses, so an OR inside it stays within the id filter.
     */
    public final TableAndWhere resolveTableAndWhere(Uri uri, int match, String selection) {
        TableAndWhere tableAndWhere = new TableAndWhere();
        switch (match) {
            case MEDIA:
                tableAndWhere.table = "Media";
                break;
            case MEDIA_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Media";
                break;
            case ARTISTS:
            // Artist and album-artist URIs both write to the Artists table.
            case ALBUMARTISTS:
                tableAndWhere.table = "Artists";
                break;
            case ARTISTS_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Artists";
                break;
            case COMPOSERS:
                tableAndWhere.table = "Composers";
                break;
            case COMPOSERS_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Composers";
                break;
            case ALBUMS:
                tableAndWhere.table = "Albums";
                break;
            case ALBUMS_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Albums";
                break;
            case GENRES:
                tableAndWhere.table = "Genres";
                break;
            case GENRES_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Genres";
                break;
            case ARTWORK:
                tableAndWhere.table = "Artwork";
                break;
            case ARTWORK_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Artwork";
                break;
            case COLLECTION:
                tableAndWhere.table = "Collections";
                break;
            case COLLECTION_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Collections";
                break;
            // Member writes through collection/<id>/members are confined to that collection's rows
            // in Collection_Media.
            case COLLECTION_MEMBERS:
                tableAndWhere.where = "CollectionId=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Collection_Media";
                break;
            case COLLECTION_MEMBERS_ONLY:
                tableAndWhere.table = "Collection_Media";
                break;
            case FOLDER:
                tableAndWhere.table = "Folders";
                break;
            case FOLDER_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Folders";
                break;
            case SOURCES:
                tableAndWhere.table = "Sources";
                break;
            case SOURCES_ID:
                tableAndWhere.where = "_id=" + uri.getPathSegments().get(1);
                tableAndWhere.table = "Sources";
                break;
            // Query-only URIs, such as the artwork joins and the genre or composer album lists,
            // are rejected here.
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(tableAndWhere.where)) {
                tableAndWhere.where = tableAndWhere.where + " AND (" + selection + ")";
            }
            else {
                tableAndWhere.where = selection;
            }
        }
        return tableAndWhere;
    }

    /**
     * Inserts one row for the matched URI and returns that URI with the new id appended; for
     * example, collection/7/members with new row 12 gives collection/7/members/12. Returns null
     * when the insert returns -1. For media URIs the given ContentValues are edited in place.
     */
    public final Uri insertRow(SupportSQLiteDatabase db, Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        long rowId;
        switch (match) {
            // Name keys are replaced by ids in turn (artist, album, genre, composer, then folder
            // path). The Media row is inserted last, once all its foreign ids are set.
            case MEDIA: {
                long artistId = -1;
                if (values.containsKey("ArtistName")) {
                    String artistName = values.getAsString("ArtistName");
                    values.remove("ArtistName");
                    artistId = getOrCreateArtistId(db, artistName);
                    if (artistId != -1) {
                        values.put("ArtistId", artistId);
                    }
                }
                if (values.containsKey("AlbumName")) {
                    String albumName = values.getAsString("AlbumName");
                    String albumArtistName = values.getAsString("AlbumArtistName");
                    values.remove("AlbumArtistName");
                    values.remove("AlbumName");
                    long albumId = -1;
                    // An album artist replaces artistId for the album lookup only; the ArtistId
                    // already put for the track is kept. Example: ArtistName A, AlbumArtistName B
                    // and AlbumName X give ArtistId = id(A) and AlbumId = album X under id(B).
                    if (!TextUtils.isEmpty(albumArtistName)) {
                        artistId = getOrCreateArtistId(db, albumArtistName);
                    }
                    else if (!TextUtils.isEmpty(albumName)) {
                        // without an album artist, reuse an existing album of that name
                        albumId = findAlbumIdByName(albumName);
                    }
                    // Without an album artist, an album matched by name alone wins. Otherwise an
                    // album is created under the track artist. If no artist was resolved and no
                    // name matched, no AlbumId is set.
                    if (albumId == -1 && artistId != -1) {
                        albumId = getOrCreateAlbumId(db, albumName, artistId);
                    }
                    if (albumId != -1) {
                        values.put("AlbumId", albumId);
                    }
                }
                if (values.containsKey("GenreName")) {
                    String genreName = values.getAsString("GenreName");
                    values.remove("GenreName");
                    long genreId = getOrCreateGenreId(db, genreName);
                    if (genreId != -1) {
                        values.put("GenreId", genreId);
                    }
                }
                if (values.containsKey("ComposerName")) {
                    String composerName = values.getAsString("ComposerName");
                    values.remove("ComposerName");
                    long composerId = getOrCreateComposerId(db, composerName);
                    if (composerId != -1) {
                        values.put("ComposerId", composerId);
                    }
                }
                resolveFolderValues(db, values);
                rowId = db.insert("Media", 0, values);
                break;
            }
            case ARTWORK: {
                rowId = db.insert("Artwork", 0, values);
                break;
            }
            // Both dates default to now in milliseconds and SortName defaults to Name. FromCloud
            // is stripped and passed to touchCollection, so a playlist that came from the cloud is
            // not uploaded again.
            case COLLECTION: {
                long now = System.currentTimeMillis();
                ContentValues collectionValues = new ContentValues(values);
                if (!collectionValues.containsKey("SortName")) {
                    String name = collectionValues.getAsString("Name");
                    if (!TextUtils.isEmpty(name)) {
                        collectionValues.put("SortName", name);
                    }
                }
                if (!collectionValues.containsKey("DateAdded")) {
                    collectionValues.put("DateAdded", now);
                }
                if (!collectionValues.containsKey("DateModified")) {
                    collectionValues.put("DateModified", now);
                }
                Boolean fromCloud = collectionValues.getAsBoolean("FromCloud");
                collectionValues.remove("FromCloud");
                rowId = db.insert("Collections", 0, collectionValues);
                if (rowId != -1) {
                    touchCollection(db, rowId, fromCloud);
                }
                break;
            }
            case COLLECTION_MEMBERS: {
                ContentValues memberValues = new ContentValues(values);
                // The path id is put last, overriding any CollectionId in the values.
                memberValues.put("CollectionId", Long.parseLong(uri.getPathSegments().get(1)));
                rowId = db.insert("Collection_Media", 0, memberValues);
                break;
            }
            case COLLECTION_MEMBERS_ONLY: {
                // collection/members has no id in its path, so CollectionId must be supplied in
                // the values.
                if (values.getAsLong("CollectionId") == null) {
                    throw new UnsupportedOperationException("collectionId required");
                }
                rowId = db.insert("Collection_Media", 0, values);
                break;
            }
            case SOURCES: {
                rowId = db.insert("Sources", 0, values);
                break;
            }
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }
        if (rowId != -1) {
            return ContentUris.withAppendedId(uri, rowId);
        }
        return null;
    }

    /**
     * Replaces FolderPath with FolderId, creating the folder chain if needed. A folder that can't
     * be created stores NULL, and an empty path is removed without touching FolderId.
     */
    public final void resolveFolderValues(SupportSQLiteDatabase db, ContentValues values) {
        if (values.containsKey("FolderPath")) {
            String folderPath = values.getAsString("FolderPath");
            values.remove("FolderPath");
            if (!TextUtils.isEmpty(folderPath)) {
                long folderId = getOrCreateFolderId(db, folderPath);
                if (folderId != -1) {
                    values.put("FolderId", folderId);
                }
                else {
                    values.putNull("FolderId");
                }
            }
        }
    }

    /**
     * Notifies observers of uri, and per ContentResolver rules those registered for its
     * descendants. No observer is excluded as the originator.
     */
    public final void notifyUriChanged(final Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Applies a finished media update outside the request. It pushes the changed fields to
     * users/<uid>/media/<signature> when cloud media is on and writes them into the tags of local
     * files. When the new tags give a different signature, the Media row and its playlist
     * memberships are moved to it.
     */
    public final void writeMetadata(Context context, WriteMetadataArgs args) {
        String selection = args.selection;
        // Without cloud media only rows with a file can be acted on, so the query is narrowed to
        // them. An empty selection gets nothing appended.
        if (!TextUtils.isEmpty(selection) && cloudMediaRef == null) {
            selection +=  " AND LocalPath IS NOT NULL";
        }
        // Reads MediaInfo with the same WHERE clause that update used, so the rows just changed
        // come back. The cursor's columns 0 to 7 are read by index below.
        Cursor c = queryTable("MediaInfo",
                new String[] {
                        "_id",
                        "LocalPath",
                        "Title",
                        "ArtistName",
                        "AlbumName",
                        "TrackNumber",
                        "Signature",
                        "SourceType",
                }, selection, args.selectionArgs, null, null, null);
        if (c != null) {
            ContentValues values = args.values;
            try {
                if (c.getCount() > 0) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    while (c.moveToNext()) {
                        String signature = c.getString(6);
                        CollectionReference mediaRef = cloudMediaRef;
                        // Values tagged FromCloud came from mediaEventListener and are not sent
                        // back. The merge write changes only the fields present.
                        if (mediaRef != null && !values.containsKey("FromCloud")) {
                            Map<String, Object> updates = new HashMap<>();
                            if (values.containsKey("Title")) {
                                updates.put("t", values.getAsString("Title"));
                            }
                            if (values.containsKey("ArtistName")) {
                                updates.put("ar", values.getAsString("ArtistName"));
                            }
                            if (values.containsKey("AlbumName")) {
                                updates.put("al", values.getAsString("AlbumName"));
                            }
                            if (values.containsKey("AlbumArtistName")) {
                                updates.put("aa", values.getAsString("AlbumArtistName"));
                            }
                            if (values.containsKey("ComposerName")) {
                                updates.put("c", values.getAsString("ComposerName"));
                            }
                            if (values.containsKey("GenreName")) {
                                updates.put("g", values.getAsString("GenreName"));
                            }
                            if (values.containsKey("TrackNumber")) {
                                updates.put("tr", values.getAsInteger("TrackNumber"));
                            }
                            if (values.containsKey("Year")) {
                                updates.put("y", values.getAsInteger("Year"));
                            }
                            if (values.containsKey("UserRating")) {
                                updates.put("r", values.getAsInteger("UserRating"));
                            }
                            if (values.containsKey("PlayCount")) {
                                updates.put("pc", values.getAsLong("PlayCount"));
                            }
                            if (updates.size() > 0) {
                                mediaRef.document(signature).set(updates, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (!task.isSuccessful()) {
                                                LOG.error("error saving metadata to cloud", task.getException());
                                            }
                                        }
                                    });
                            }
                        }
                        // When values hold PlayCount and exactly one other key, no tags are
                        // written; the cloud push above has already run for this row.
                        if (values.containsKey("PlayCount") &&
                                values.size() == 2) {
                            continue;
                        }
                        // Only tracks whose source type is Local and whose LocalPath is not NULL
                        // get their file tags edited.
                        int sourceType = c.getInt(7);
                        if (sourceType != NGMediaStore.SourceType.Local.getValue()) {
                            continue;
                        }
                        if (c.isNull(1)) {
                            continue;
                        }
                        long mediaId = c.getLong(0);
                        String path = c.getString(1);
                        String title = c.getString(2);
                        String artistName = c.getString(3);
                        String albumName = c.getString(4);
                        // TrackNumber holds disc and track together as disc * 1000 + track. For
                        // 2005, the setters below write track 5 and disc 2, and the signature uses
                        // 5.
                        long track = c.isNull(5) ? 0 : c.getLong(5) % 1000;
                        TagEditor editor = new TagEditor();
                        try {
                            editor.open(path);
                            if (values.containsKey("Title")) {
                                title = values.getAsString("Title");
                                editor.setTitle(title);
                            }
                            if (values.containsKey("ArtistName")) {
                                artistName = values.getAsString("ArtistName");
                                editor.setArtist(artistName);
                            }
                            if (values.containsKey("AlbumName")) {
                                albumName = values.getAsString("AlbumName");
                                editor.setAlbum(albumName);
                            }
                            if (values.containsKey("AlbumArtistName")) {
                                editor.setAlbumArtist(values.getAsString("AlbumArtistName"));
                            }
                            if (values.containsKey("ComposerName")) {
                                editor.setComposer(values.getAsString("ComposerName"));
                            }
                            if (values.containsKey("GenreName")) {
                                editor.setGenre(values.getAsString("GenreName"));
                            }
                            if (values.containsKey("TrackNumber")) {
                                int trackArg = values.getAsInteger("TrackNumber");
                                editor.setTrack(trackArg % 1000);
                                editor.setDisc(trackArg / 1000);
                            }
                            if (values.containsKey("Year")) {
                                editor.setYear(values.getAsInteger("Year"));
                            }
                            if (values.containsKey("UserRating")) {
                                editor.setRating(values.getAsInteger("UserRating"));
                            }
                            // A failed save skips the signature step for this row; editor.close
                            // still runs in finally.
                            if (!editor.save()) {
                                LOG.error("error writing metadata to " + path);
                                continue;
                            }
                            LOG.info("wrote metadata to " + path);
                            // The signature key is built from the lowercased title, artist and
                            // album plus the stored track number. A row titled "Song" by "Band" on
                            // "LP" with TrackNumber 1003 gives "A|song|band|lp|3" before hashing.
                            String uniqueKey = "A|" + title.toLowerCase() + "|" + artistName.toLowerCase()
                                    + "|" + albumName.toLowerCase() + "|" + String.valueOf(track);
                            String newSignature = CryptoUtils.digestHex(uniqueKey.getBytes("UTF-8"));
                            // When the key changed, the Media row and every Collection_Media row
                            // still holding the old signature are moved to the new one, so
                            // playlist membership is kept.
                            if (!newSignature.equals(signature)) {
                                ContentProviderOperation op = ContentProviderOperation
                                        .newUpdate(NGMediaStore.Media.buildMediaUri(mediaId))
                                        .withValue("Signature", newSignature).build();
                                operations.add(op);
                                op = ContentProviderOperation
                                        .newUpdate(NGMediaStore.Collection.Members.membersUri)
                                        .withSelection("Signature=?", new String[]{signature})
                                        .withValue("Signature", newSignature).build();
                                operations.add(op);
                            }
                        } catch (Exception e) {
                            LOG.error("error writing metadata to " + path, e);
                        } finally {
                            editor.close();
                        }
                    }
                    // Goes through the ContentResolver into this provider's applyBatch, so all
                    // signature moves commit together.
                    if (operations.size() > 0) {
                        try {
                            context.getContentResolver().applyBatch(NGMediaStore.authority, operations);
                        } catch (Exception e) {
                            LOG.error("error applying batch signature updates", e);
                        }
                    }
                }
            } finally {
                MiscUtils.closeQuietly(c);
            }
        }
    }

    /**
     * Walks every Media row of the Local source and sorts out rows whose file is gone. Rows found
     * again under another storage root get their LocalPath rewritten; the rest are returned as
     * ids. Returns null when the source or the cursor is unavailable.
     */
    public final ArrayList findMissingMediaIds() {
        long sourceId = getOrCreateSourceId(NGMediaStore.SourceType.Local, null);
        if (sourceId == -1) {
            LOG.error("error getting local sourceId, aborting media cleanup");
            return null;
        }
        Cursor c = queryTable("Media",
                new String[] { "_id", "LocalPath" },
                "SourceId=?",
                new String[] { String.valueOf(sourceId) }, null, null, null);
        if (c == null) {
            return null;
        }
        ArrayList<Long> missing = new ArrayList<>();
        HashMap<Long, String> newPaths = new HashMap<>();
        try {
            if (c.getCount() > 0) {
                File[] roots = FileUtils.getStorageRoots(getContext());
                while (c.moveToNext()) {
                    String path = c.getString(1);
                    if (!PathUtils.exists(path)) {
                        long mediaId = c.getLong(0);
                        // A missing file is first looked for under the current storage roots. A
                        // hit is recorded for rewriting rather than reported as missing.
                        String newPath = PathUtils.findRelocatedPath(path, roots);
                        if (newPath != null) {
                            newPaths.put(mediaId, newPath);
                            continue;
                        }
                        LOG.info("getMissingMediaIds: " + path);
                        missing.add(mediaId);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("error getting missing mediaIds", e);
        } finally {
            MiscUtils.closeQuietly(c);
        }
        if (newPaths.size() > 0) {
            transact(new DatabaseRunnable("update missing media with newPaths") {
                @Override
                public void execute(SupportSQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    for (Map.Entry entry : newPaths.entrySet()) {
                        long mediaId = (Long)entry.getKey();
                        String newPath = (String)entry.getValue();
                        // A single ContentValues is reused; put replaces LocalPath for each entry
                        // before its update.
                        values.put("LocalPath", newPath);
                        db.update("Media", 0, values,
                                "_id=?",
                                new String[]{String.valueOf(mediaId)});
                    }
                }
            });
            notifyUriChanged(NGMediaStore.Media.mediaUri);
            // Cleanup is queued again after relocation. On the next pass those rows exist at their
            // new paths.
            workerHandler.sendEmptyMessage(MSG_CLEANUP_DATABASE);
        }
        // The returned list is empty, not null, when every file was found.
        return missing;
    }

    /**
     * Returns ids in targetTable that no sourceTable row references through field. For ("Media",
     * "Albums", "AlbumId") the selection reads NOT EXISTS (SELECT 1 FROM Media WHERE
     * Media.AlbumId=Albums._id). Like queryIds, it returns null when nothing matches.
     */
    public final ArrayList queryUnreferencedIds(String sourceTable, String targetTable, String field ) {
        String selection = "NOT EXISTS (SELECT 1 FROM %sourceTable% WHERE %sourceTable%.%field%=%targetTable%._id)";
        selection = selection.replace("%field%", field);
        selection = selection.replace("%sourceTable%", sourceTable);
        selection = selection.replace("%targetTable%", targetTable);
        return queryIds(targetTable, selection);
    }

    /**
     * An artist counts as orphaned only if neither a track nor an album points at it, because
     * album artists can have albums without tracks under that ArtistId.
     */
    public final ArrayList queryOrphanArtistIds() {
        String andWhere = "NOT EXISTS (SELECT 1 FROM Media WHERE Media.ArtistId=Artists._id)";
        andWhere += " AND NOT EXISTS (SELECT 1 FROM Albums WHERE Albums.ArtistId=Artists._id)";
        return queryIds("Artists", andWhere);
    }

    /**
     * Coalesces bursts of change signals into one refresh, 2000 ms after the last signal.
     */
    public final void scheduleMediaRefresh() {
        postMediaRefresh(2000);
    }

    /**
     * Queues the snapshot for syncCloudPlaylist, using its Realtime Database key as the remote id.
     * Snapshots that don't parse as a Playlist are logged and dropped.
     */
    public final void handlePlaylistSnapshot(DataSnapshot data, String where) {
        Playlist playlist = data.getValue(Playlist.class);
        if (playlist == null) {
            LOG.error(where + " invalid: " + data);
            return;
        }
        Message msg = workerHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST,
                new Pair(data.getKey(), playlist));
        workerHandler.sendMessage(msg);
    }

    /**
     * Brings cloud state in line with user. In classic mode (Firestore), sign-out removes every
     * listener and unlinks local playlists, and a premium sign-in registers this device's
     * connection and then listens to the connection list. In the other mode, the Realtime Database
     * references are created or dropped. cloudMediaRef is then set or cleared for both modes.
     * cleanup is true from the auth listener and false from onCreate.
     */
    public final void updateCloudAccount(boolean cleanup) {
        Context context = getContext();
        if (App.isClassicPlayer) {
            if (user == null) {
                if (connectionsListener != null) {
                    connectionsListener.remove();
                    connectionsListener = null;
                }
                if (playlistsListener != null) {
                    playlistsListener.remove();
                    playlistsListener = null;
                }
                if (stationsListener != null) {
                    stationsListener.remove();
                    stationsListener = null;
                }
                if (podcastsListener != null) {
                    podcastsListener.remove();
                    podcastsListener = null;
                }
                if (podcastListener != null) {
                    podcastListener.cancel();
                    podcastListener = null;
                }
                cloudPlaylistsRef = null;
                workerHandler.sendEmptyMessage(MSG_DELETE_CLOUD_PLAYLISTS);
                PrefUtils.remove(context, "RestoredCloudPlaylists");
            } else if (PremiumUtils.isPremium(context)) {
                // A verification email goes out only on a sign-in event, not at startup, and only
                // while the address is unverified.
                if (cleanup && !user.isEmailVerified()) {
                    user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                LOG.error("error sending email verification", task.getException());
                            }
                        }
                    });
                }
                // Set before any listener exists, so the first playlist event triggers the upload
                // of unlinked local playlists.
                pendingPlaylistSync = true;

                String uid = user.getUid();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                cloudPlaylistsRef = db.collection("users").document(uid).collection("playlists");
                CollectionReference connectionsRef = db.collection("users").document(uid).collection("connections");
                Map<String, Object> connection = new HashMap<>();
                connection.put("timestamp", FieldValue.serverTimestamp());
                // This device's document is keyed by the hashed device id and stamped with the
                // server time. The connections listener is attached only after that write
                // succeeds, so every snapshot it receives already includes this device.
                connectionsRef.document(getHashedAndroidId()).set(connection)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    connectionsListener = connectionsRef.addSnapshotListener(connectionsEventListener);
                                }
                                else {
                                    LOG.error("error updating connection timestamp", task.getException());
                                }
                            }
                        });
            }
        }
        else {
            // Teardown runs only if setup happened, which databaseRef shows.
            if (user == null) {
                if (databaseRef != null) {
                    if (userConnectionsListening) {
                        userConnectionsRef.removeEventListener(userConnectionsListener);
                        userConnectionsListening = false;
                    }
                    if (playlistsChildListening) {
                        playlistsQuery.removeEventListener(playlistsChildListener);
                        playlistsChildListening = false;
                    }
                    connectedInfoRef.removeEventListener(connectedListener);
                    playlistsQuery = null;
                    userConnectionsRef = null;
                    connectedInfoRef = null;
                    databaseRef = null;
                    // Local playlists lose their RemoteId on the worker thread and the restore
                    // flag is cleared, so a later sign-in matches them again by name and items.
                    workerHandler.sendEmptyMessage(MSG_DELETE_CLOUD_PLAYLISTS);
                    PrefUtils.remove(context, "RestoredCloudPlaylists");
                }
            }
            else {
                // Setup happens once per sign-in. The playlist and connection listeners are
                // attached later, by setConnectionFlag and syncCloudListeners.
                if (databaseRef == null) {
                    pendingPlaylistSync = true;
                    databaseRef = FirebaseDatabase.getInstance().getReference();
                    playlistsQuery = databaseRef.child("playlists")
                            .orderByChild("owner").equalTo(user.getUid());
                    userConnectionsRef = databaseRef
                            .child("users").child(user.getUid()).child("connections");
                    connectedInfoRef = databaseRef.child(".info/connected");
                    // The .info/connected listener starts the chain: a connect writes this
                    // device's entry, and that write attaches the connection-count listener.
                    connectedInfoRef.addValueEventListener(connectedListener);
                }
            }
        }
        if (user == null) {
            if (cloudMediaListener != null) {
                cloudMediaListener.remove();
                cloudMediaListener = null;
            }
            cloudMediaRef = null;
        }
        else {
            if (PremiumUtils.isPremium(context)) {
                String uid = user.getUid();
                cloudMediaRef = FirebaseFirestore.getInstance().collection("users").document(uid).collection("media");
            }
        }
    }

    /**
     * Merges one cloud playlist into the local database, running on the worker thread. An unlinked
     * cloud playlist is removed remotely if trashed; otherwise it is linked to a matching local
     * playlist or created locally. A linked one is deleted locally if trashed, or copied down when
     * the cloud dateModified is newer.
     */
    public final void syncCloudPlaylist(String remoteId, Playlist cloudPlaylist) {
        boolean updateLocal = false;
        Context context = getContext();
        LOG.info("syncCloudPlaylist: key=" + remoteId + ", name=" + cloudPlaylist.name);
        // The whole merge runs under lock, so the local lookups and writes don't interleave with
        // other database work.
        synchronized (lock) {
            // is it linked - then update
            Pair local = NGMediaProviderUtil.findPlaylistByRemoteId(context, remoteId);
            if (local == null) {
                // A trashed cloud playlist with no local copy is just removed from the cloud.
                if (cloudPlaylist.trashed != null && cloudPlaylist.trashed) {
                    if (App.isClassicPlayer) {
                        cloudPlaylistsRef.document(remoteId).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    LOG.info("syncCloudPlaylist: removed trashed playlist=" + remoteId);
                                }
                                else {
                                    LOG.warn("syncCloudPlaylist: error removing trashed playlist=" + remoteId,
                                            task.getException());
                                }
                            }
                        });
                    }
                    else {
                        databaseRef.child("playlists").child(remoteId)
                                .removeValue(new DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                if (error != null) {
                                    LOG.warn("syncCloudPlaylist: error removing trashed playlist=" + remoteId,
                                            error.toException());
                                } else {
                                    LOG.info("syncCloudPlaylist: removed trashed playlist=" + remoteId);
                                }
                            }
                        });
                    }
                    return;
                }
                // if name matches an unlinked playlists and it has same items, then link
                List locals = NGMediaProviderUtil.findUnlinkedPlaylistsByName(context, cloudPlaylist.name);
                // Among unlinked local playlists with the same name, identical items link without
                // changes. Failing that, identical created and modified dates link the playlist
                // and then copy the cloud items down.
                if (locals != null && locals.size() > 0) {
                    // first check if items are same
                    for (Object item : locals) {
                        Pair localPair = (Pair) item;
                        Playlist localPlaylist = (Playlist) localPair.second;
                        if (localPlaylist.items.equals(cloudPlaylist.items)) {
                            local = localPair;
                            break;
                        }
                    }
                    // then check if dates are the same
                    if (local == null) {
                        for (Object item : locals) {
                            Pair localPair = (Pair) item;
                            Playlist localPlaylist = (Playlist) localPair.second;
                            if (Objects.equals(localPlaylist.dateCreated, cloudPlaylist.dateCreated) &&
                                    Objects.equals(localPlaylist.dateModified, cloudPlaylist.dateModified)) {
                                local = localPair;
                                updateLocal = true;
                                break;
                            }
                        }
                    }
                }
                // if we found local, then
                if (local != null) {
                    // link local to cloud and finish
                    linkLocalPlaylist((Long)local.first, remoteId, cloudPlaylist);
                    // and if items aren't same, then update local with cloudItems
                    if (updateLocal) {
                        NGMediaProviderUtil.updateLocalPlaylist(context, remoteId, (Long) local.first, cloudPlaylist);
                    }
                }
                else {
                    // create a new playlist locally using cloudPlaylist
                    NGMediaProviderUtil.createLocalPlaylist(context, remoteId, cloudPlaylist);
                }
            }
            else {
                // For a linked playlist, dateModified decides. Equal dates mean nothing to do, and
                // a newer cloud copy replaces the local one. A newer local copy is left for the
                // upload that touchCollection queues.
                Playlist localPlaylist = (Playlist) local.second;
                if (cloudPlaylist.trashed != null && cloudPlaylist.trashed) {
                    Uri uri = NGMediaStore.Collection.buildCollectionUri((Long) local.first);
                    // isRemoteOnly true deletes the local rows and the m3u file without trashing
                    // the cloud copy again.
                    if (deleteRows(uri, null, null, true) == 1) {
                        LOG.info("syncCloudPlaylist: deleted local playlist");
                    }
                    else {
                        LOG.info("syncCloudPlaylist: failed to delete local playlist");
                    }
                }
                // unchanged
                else if (Objects.equals(cloudPlaylist.dateModified, localPlaylist.dateModified)) {
                    LOG.info("syncCloudPlaylist: not changed");
                }
                // cloud is newer
                else if (cloudPlaylist.dateModified > localPlaylist.dateModified) {
                    LOG.info(String.format("syncCloudPlaylist: cloud most recent (%s > %s",
                            NGMediaProviderUtil.formatDate(cloudPlaylist.dateModified),
                            NGMediaProviderUtil.formatDate(localPlaylist.dateModified)));
                    NGMediaProviderUtil.updateLocalPlaylist(context, remoteId, (Long)local.first, cloudPlaylist);
                }
                // local is newer
                else if (cloudPlaylist.dateModified < localPlaylist.dateModified) {
                    LOG.info(String.format("syncCloudPlaylist: local most recent (%s < %s)",
                            NGMediaProviderUtil.formatDate(cloudPlaylist.dateModified),
                            NGMediaProviderUtil.formatDate(localPlaylist.dateModified)));
                }
            }
        }
    }

    /**
     * Writes RemoteId plus the cloud name and dates onto the local collection in a transaction.
     * Writing the table directly bypasses touchCollection, so linking does not trigger an upload.
     */
    public final void linkLocalPlaylist(final long collectionId, final String remoteId, final Playlist cloudPlaylist) {
        transact(new DatabaseRunnable("playlist link: " + collectionId + " to "  + remoteId) {
            @Override
            public void execute(SupportSQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("RemoteId", remoteId);
                values.put("Name", cloudPlaylist.name);
                values.put("SortName", cloudPlaylist.name);
                values.put("DateAdded", cloudPlaylist.dateCreated);
                values.put("DateModified", cloudPlaylist.dateModified);
                int count = db.update("Collections", 0, values,
                        "_id=?",
                        new String[]{String.valueOf(collectionId)});
                if (count == 0) {
                    LOG.error("error linking local playlist: " + cloudPlaylist.name);
                }
            }
        });
    }

    /**
     * A touch of unknown origin, handled like a local change.
     */
    public final void touchCollectionDefault(SupportSQLiteDatabase db, long collectionId) {
        touchCollection(db, collectionId, null);
    }

    /**
     * Marks a collection as changed. For ids of zero or more it schedules the cloud upload (unless
     * fromCloud is true) and, in classic mode, the playlist export. For negative special ids it
     * bumps DateModified. Pinned collections also queue the offline-cache sync, and playlist
     * artwork is refreshed after 1 s.
     */
    public final void touchCollection(SupportSQLiteDatabase db, long collectionId, Boolean fromCloud) {
        LOG.info("touchCollection collectionId=" + collectionId);
        if (collectionId >= 0) {
            if (fromCloud == null || !fromCloud) {
                // The stored Long is reused as the token, so removeMessages finds and cancels the
                // previous pending upload for this collection. Repeated touches within 1 s
                // therefore give one upload.
                Long key = (Long) pendingCollectionUpdates.get(collectionId);
                if (key == null) {
                    key = collectionId;
                    pendingCollectionUpdates.put(collectionId, key);
                }
                workerHandler.removeMessages(MSG_SAVE_LOCAL_PLAYLIST, key);
                workerHandler.sendMessageDelayed(
                        workerHandler.obtainMessage(MSG_SAVE_LOCAL_PLAYLIST, key), 1000);
            }
            // In classic mode, the export and AirSync update for the collection are delayed 1 s
            // and keyed by the collection id.
            if (App.isClassicPlayer) {
                workerHandler.removeMessages(MSG_COLLECTION_UPDATED, Long.valueOf(collectionId));
                workerHandler.sendMessageDelayed(
                        workerHandler.obtainMessage(MSG_COLLECTION_UPDATED, Long.valueOf(collectionId)), 1000);
            }
        }
        else {
            // special collections only get their modified date touched
            ContentValues values = new ContentValues();
            // Exactly one row is expected to be updated; any other count is logged.
            values.put("DateModified", System.currentTimeMillis());
            int count = db.update("Collections", 0, values,
                    "_id=?",
                    new String[]{String.valueOf(collectionId)});
            if (count != 1) {
                LOG.error("error updating dateModified on collection "  + collectionId);
            }
        }

        Context context = getContext();
        // isCollectionPinned reads with the caller's database handle.
        if (SettingsUtils.isPinnedSyncEnabled(context) && isCollectionPinned(db, collectionId)) {
            mainHandler.removeMessages(MSG_SYNC_PINNED);
            mainHandler.sendEmptyMessageDelayed(MSG_SYNC_PINNED, 1000);
        }

        // The artwork refresh is posted on the worker handler without debouncing, one runnable per
        // touch.
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArtworkService.Companion.updatePlaylistArtwork(context, new long[] { collectionId });
            }
        }, 1000);
    }

    public final boolean isCollectionPinned(SupportSQLiteDatabase db, long collectionId) {
        Cursor c = null;
        try {
            c = db.query(SupportSQLiteQueryBuilder
                    .builder("Collections")
                    .columns(new String[]{
                            "Pinned",
                    })
                    .selection("_id=?",
                            new String[]{String.valueOf(collectionId)})
                    .create());
            if (c != null && c.getCount() > 0 && c.moveToNext()) {
                // Pinned must be exactly 1. NULL, any other value, a missing row or a query error
                // all give false.
                return !c.isNull(0) && c.getInt(0) == 1;
            }
        }
        catch (Exception e) {
            LOG.error("isCollectionPinned error", e);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Empties every table and starts a full import, all under lock so no other database work
     * interleaves. The restore flags, scanFinished and the in-memory caches are reset too, so the
     * cloud restores run again once the next scan finishes.
     */
    public final void resetDatabase() {
        synchronized(lock) {
            Context context = getContext();
            PrefUtils.remove(context, "RestoredCloudPlaylists");
            PrefUtils.remove(context, "RestoredMediaMetadata");
            scanFinished = false;
            RoomDatabase database = MediaDatabase.Companion.get(context);
            database.clearAllTables();
            // The smart collection rows are inserted again right away on the writable database.
            MediaDatabase.Companion.insertSmartCollections(
                    context, database.getOpenHelper().getWritableDatabase());
            folderIds.clear();
            // Nulling albumIndex makes the next openDatabase rebuild all five name indexes from
            // the now-empty tables.
            albumIndex = null;
            MediaLibraryService.Companion.startImport(context, true);
        }
        // The notifications are sent after lock is released.
        notifyUriChanged(NGMediaStore.Media.mediaUri);
        notifyUriChanged(NGMediaStore.Album.albumUri);
        notifyUriChanged(NGMediaStore.Genre.genreUri);
        notifyUriChanged(NGMediaStore.Artist.albumArtistUri);
        notifyUriChanged(NGMediaStore.Composer.composerUri);
        notifyUriChanged(NGMediaStore.Collection.collectionUri);
    }

    /**
     * Attaches cloud listeners once both a finished scan and a device count are known. With more
     * than one device, it adds live playlist and media listeners, each at most once. Otherwise it
     * runs one-shot restores of media metadata and playlists, each guarded by a preference flag
     * set before the fetch. userCount only comes from listeners that updateCloudAccount sets up
     * after creating cloudPlaylistsRef or playlistsQuery, so the reference used here is already
     * set.
     */
    public final void syncCloudListeners() {
        if (userCount == null || !scanFinished) {
            return;
        }
        if (userCount > 1) {
            if (App.isClassicPlayer) {
                if (playlistsListener == null) {
                    playlistsListener = cloudPlaylistsRef.addSnapshotListener(playlistsEventListener);
                }
            }
            else {
                if (!playlistsChildListening) {
                    playlistsQuery.addChildEventListener(playlistsChildListener);
                    playlistsChildListening = true;
                }
            }
            if (cloudMediaRef != null && cloudMediaListener == null) {
                cloudMediaListener = cloudMediaRef.addSnapshotListener(mediaEventListener);
            }
        }
        else {
            Context context = getContext();
            if (cloudMediaRef != null &&
                    !PrefUtils.getBoolean(context, "RestoredMediaMetadata", false)) {
                PrefUtils.putBoolean(context, "RestoredMediaMetadata", true);
                cloudMediaRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            mediaEventListener.onEvent(task.getResult(), null);
                        }
                        else {
                            LOG.error("media get error", task.getException());
                        }
                    }
                });
            }

            if (!PrefUtils.getBoolean(context, "RestoredCloudPlaylists", false)) {
                PrefUtils.putBoolean(context, "RestoredCloudPlaylists", true);
                if (App.isClassicPlayer) {
                    cloudPlaylistsRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                playlistsEventListener.onEvent(task.getResult(), null);
                            }
                            else {
                                LOG.error("playlists get error", task.getException());
                            }
                        }
                    });
                }
                else {
                    // The Realtime Database restore reads all owned playlists once through
                    // playlistsValueListener.
                    playlistsQuery.addListenerForSingleValueEvent(playlistsValueListener);
                }
            }
        }
    }

    /**
     * Deletes every Media row of the Local source in one transaction and reports their ids in a
     * MEDIA_DELETED broadcast. Does nothing when there are no such rows or the source can't be
     * found.
     */
    public final void deleteLocalMedia() {
        long sourceId = getOrCreateSourceId(NGMediaStore.SourceType.Local, null);
        if (sourceId != -1) {
            String where = "SourceId=" + String.valueOf(sourceId);
            // The ids are read before the delete, because the broadcast afterwards needs them.
            ArrayList<Long> mediaIds = queryIds("Media", where);
            if (mediaIds != null && mediaIds.size() != 0) {
                transact(new DatabaseRunnable("remove local media") {
                    @Override
                    public void execute(SupportSQLiteDatabase db) {
                        db.delete("Media", "SourceId=?",
                                new String[] { String.valueOf(sourceId) });
                        // The broadcast and the notification are sent from inside the transaction,
                        // before it commits.
                        broadcastDeletedIds(mediaIds);
                        notifyUriChanged(NGMediaStore.Media.mediaUri);
                        workerHandler.sendEmptyMessage(MSG_CLEANUP_DATABASE);
                    }
                });
            }
        }
    }

    /**
     * Orphan cleanup on the worker thread. It first refreshes relocated paths, then removes empty
     * folders, then unreferenced albums, and finally unreferenced artists, genres and composers.
     * Albums go first so that artists referenced only by the deleted albums are caught in the same
     * run.
     */
    public final void removeOrphanedRecords() {
        // Missing files are only counted here; their Media rows are kept.
        ArrayList<Long> missing = findMissingMediaIds();
        if (missing.size() > 0) {
            LOG.info("ignoring " + missing.size() + " missing media items");
        }

        // remove local folders for folders that contain no local media and no subFolders
        int removed = 0;
        // Repeats because removing a leaf can empty its parent. For a chain a/b/c with no media,
        // the passes remove c, then b, then a; the next pass finds nothing, and the loop ends when
        // joinIds returns null.
        do {
            ArrayList<Long> emptyFolderIds = queryIds("FolderInfo",
                    "FolderCount=0 AND MediaCount=0");
            String folderIdSelection = ContentUtils.joinIds(emptyFolderIds);
            if (folderIdSelection == null) {
                break;
            }
            removed += emptyFolderIds.size();
            transact(new DatabaseRunnable("folder cleanup") {
                @Override
                public void execute(SupportSQLiteDatabase db) {
                    db.delete("Folders", "_id IN (" + folderIdSelection + ")", null);
                }
            });
        } while (true);

        if (removed > 0) {
            LOG.info("deleted " + removed + " folder records");
            notifyUriChanged(NGMediaStore.Folder.folderUri);
        }

        // remove albums that aren't referenced
        String albumIdSelection = ContentUtils.joinIds(queryUnreferencedIds("Media", "Albums", "AlbumId"));
        if (albumIdSelection != null) {
            transact(new DatabaseRunnable("metadata cleanup") {
                @Override
                public void execute(SupportSQLiteDatabase db) {
                    String where = "_id IN (" + albumIdSelection + ")";
                    db.delete("Albums", where, null);
                }
            });
        }

        // remove artists, composers and genres that aren't referenced
        String artistIdSelection = ContentUtils.joinIds(queryOrphanArtistIds());
        // Genres and composers count as unreferenced when no Media row points at them; artists use
        // the stricter two-table test.
        String genreIdSelection = ContentUtils.joinIds(queryUnreferencedIds("Media", "Genres", "GenreId"));
        String composerIdSelection = ContentUtils.joinIds(queryUnreferencedIds("Media", "Composers", "ComposerId"));
        if (artistIdSelection != null || genreIdSelection != null || composerIdSelection != null) {
            transact(new DatabaseRunnable("metadata cleanup") {
                @Override
                public void execute(SupportSQLiteDatabase db) {
                    if (artistIdSelection != null) {
                        db.delete("Artists", "_id IN (" + artistIdSelection + ")", null);
                    }
                    if (genreIdSelection != null) {
                        db.delete("Genres", "_id IN (" + genreIdSelection + ")", null);
                    }
                    if (composerIdSelection != null) {
                        db.delete("Composers", "_id IN (" + composerIdSelection + ")", null);
                    }
                }
            });
        }
    }

    /**
     * Sends MEDIA_DELETED with a long[] MediaIds extra inside the app. Nothing is sent for a null
     * or empty array.
     */
    public final void sendMediaDeletedBroadcast(long[] mediaIds) {
        if (mediaIds != null && mediaIds.length != 0) {
            Intent intent = new Intent("com.valreVel.action.MEDIA_DELETED");
            intent.putExtra("MediaIds", mediaIds);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public final void broadcastDeletedIds(ArrayList<Long> ids) {
        if (ids != null && ids.size() != 0) {
            long[] idArray = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                idArray[i] = ids.get(i);
            }
            sendMediaDeletedBroadcast(idArray);
        }
    }

    /**
     * Clears RemoteId on every collection row, so no local playlist stays linked after sign-out.
     */
    public final void unlinkCloudPlaylists() {
        transact(new DatabaseRunnable("unlink cloud playlists") {
            @Override
            public void execute(SupportSQLiteDatabase db) {
                ContentValues values = new ContentValues(1);
                values.putNull("RemoteId");
                db.update("Collections", 0, values, null, null);
            }
        });
    }

    /**
     * Recomputes the signature of every audio track from its current title, artist, album and
     * track. When it differs, the Media row and its playlist memberships are moved to the new
     * signature. An empty artist or album becomes "<unknown>": title "Song", no artist, album "LP"
     * and TrackNumber 1003 give "A|song|<unknown>|lp|3". All changes go through one applyBatch.
     */
    public final void upgradeSignatures() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor c = null;
        try {
            c = queryTable("MediaInfo",
                    new String[] { "_id", "Signature", "Title", "ArtistName", "AlbumName", "TrackNumber" },
                    "Type=" + NGMediaStore.MediaType.Audio.getValue(),
                    null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    long mediaId = c.getLong(0);
                    String signature = c.getString(1);
                    String title = c.getString(2);
                    String artistName = c.getString(3);
                    String albumName = c.getString(4);
                    long track = c.isNull(5) ? 0 : (c.getLong(5) % 1000);
                    String uniqueKey = "A|" + title.toLowerCase() + "|" +
                            (TextUtils.isEmpty(artistName) ? "<unknown>" :
                                    artistName.toLowerCase()) + "|" +
                            (TextUtils.isEmpty(albumName) ? "<unknown>" :
                                    albumName.toLowerCase()) + "|" + String.valueOf(track);
                    String newSignature;
                    try {
                        newSignature = CryptoUtils.digestHex(uniqueKey.getBytes("UTF-8"));
                    }
                    catch (Exception e) {
                        LOG.error("encoding error", e);
                        // A row whose key can't be encoded is skipped and the loop continues.
                        continue;
                    }
                    if (!newSignature.equals(signature)) {
                        ContentProviderOperation op = ContentProviderOperation
                                .newUpdate(NGMediaStore.Media.buildMediaUri(mediaId))
                                .withValue("Signature", newSignature).build();
                        operations.add(op);

                        op = ContentProviderOperation
                                .newUpdate(NGMediaStore.Collection.Members.membersUri)
                                .withSelection("Signature=?",
                                        new String[]{signature})
                                .withValue("Signature", newSignature).build();
                        operations.add(op);
                    }
                }
            }
            if (operations.size() > 0) {
                getContext().getContentResolver().applyBatch(NGMediaStore.authority, operations);
            }
        }
        catch (Exception e) {
            LOG.error("upgradeSignatures error", e);
        }
        finally {
            MiscUtils.closeQuietly(c);
        }
    }

    /**
     * Hashes the device id from Settings.Secure.ANDROID_ID. The result keys this device's
     * connection entry in both cloud backends.
     */
    public final String getHashedAndroidId() {
        String androidId = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return CryptoUtils.digestStringHex(androidId);
    }

    /**
     * Registers mediaObserver at most once, as tracked by mediaObserverRegistered.
     */
    public final void registerMediaObserver() {
        if (mediaObserverRegistered) {
            return;
        }
        getContext().getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
        mediaObserverRegistered = true;
    }

    /**
     * Cancels any pending refresh first, so the latest request decides when it runs. A delay of 0
     * queues the refresh immediately.
     */
    public final void postMediaRefresh(int delay) {
        workerHandler.removeMessages(MSG_REFRESH_MEDIA);
        if (delay > 0) {
            workerHandler.sendEmptyMessageDelayed(MSG_REFRESH_MEDIA, delay);
        }
        else {
            workerHandler.sendEmptyMessage(MSG_REFRESH_MEDIA);
        }
    }

    /**
     * Lets a caller through if it has this process's uid, one of a few hard-coded package names, a
     * package name starting with com.android., or the same signing certificate. Anything else gets
     * an IllegalStateException. The getCallingPackage test also admits one of the hard-coded
     * names.
     */
    public final void enforceCallerAllowed() {
        int callerId = Binder.getCallingUid();
        if (callerId == ownUid || "com.google.android.projection.gearhead".equals(getCallingPackage())) {
            return;
        }
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        // A uid can be shared by several packages, and each of them is checked.
        List<String> callerPackages = Arrays.asList(pm.getPackagesForUid(callerId));
        if (callerPackages.contains("com.google.android.projection.gearhead") ||
                callerPackages.contains("android") ||
                callerPackages.contains("com.valreVel.alarmClock")) {
            return;
        }
        for (String callerPackage : callerPackages) {
            if (callerPackage.startsWith("com.android.")) {
                return;
            }
        }
        // checkSignatures compares the signing certificates of the two uids; only SIGNATURE_MATCH
        // passes.
        if (pm.checkSignatures(callerId, ownUid) != PackageManager.SIGNATURE_MATCH) {
            throw new IllegalStateException("I'm sorry, Dave. I'm afraid I can't do that.");
        }
    }

    /**
     * Acts only when the connected flag changes. On connect, this device's entry gets a server
     * timestamp plus a server-side onDisconnect removal. Once the write completes, successfully or
     * not, the connection-count listener is attached if it isn't already.
     */
    public final void setConnectionFlag(boolean isConnected) {
        if (connectionFlag != isConnected) {
            connectionFlag = isConnected;
            if (connectionFlag) {
                DatabaseReference connection = userConnectionsRef.child(getHashedAndroidId());
                connection.setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error != null) {
                            LOG.error("error saving connection flag", error.toException());
                        }
                        if (!userConnectionsListening) {
                            userConnectionsRef.addValueEventListener(userConnectionsListener);
                            userConnectionsListening = true;
                        }
                    }
                });
                connection.onDisconnect().removeValue();
            }
        }
    }

    /**
     * Uploads local playlists of the Normal collection type: the one given by id, or with null
     * every one that has no RemoteId. New Firestore documents and new Realtime Database keys are
     * written back as RemoteId. A failed Realtime Database write clears RemoteId again, so a later
     * upload pushes a new key.
     */
    public final void saveLocalPlaylistsToCloud(Long collectionId) {
        if (collectionId != null) {
            // The pending token is dropped first, so a touch that arrives during this upload
            // creates a new token and schedules a fresh upload.
            pendingCollectionUpdates.remove(collectionId);
        }
        // Does nothing while signed out of the backend for the current mode.
        if (App.isClassicPlayer ? cloudPlaylistsRef == null : databaseRef == null) {
            return;
        }
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(NGMediaStore.CollectionType.Normal.ordinal()));
        String selection = "Type=?";
        if (collectionId != null) {
            selection += " AND _id=?";
            args.add(String.valueOf(collectionId));
        }
        else {
            selection += "AND RemoteId IS NULL";
        }
        Cursor c = queryTable("Collections", new String[] {
                "_id",
                "Name",
                "RemoteId",
                "DateAdded",
                "DateModified",
            }, selection, args.toArray(new String[0]), null, null, null);
        if (c == null) {
            LOG.error("saveLocalPlaylistToCloud: null cursor");
            return;
        }
        DatabaseReference playlistsRef = App.isClassicPlayer
                ? null : databaseRef.child("playlists");
        try {
            while (c.moveToNext()) {
                long localId = c.getLong(0);
                String localName = c.getString(1);
                String localRemoteId = c.getString(2);
                long dateAdded = c.getLong(3);
                long dateModified = c.getLong(4);
                // Items come from the same Collection_Media-to-MediaInfo join that query uses,
                // ordered by PlayOrder.
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Collection_Media, MediaInfo");
                builder.appendWhere("MediaInfo.Signature = Collection_Media.Signature AND CollectionId = " + localId);
                Cursor mediaCursor = queryWithBuilder(builder, new String[] {
                                "MediaInfo.Signature",
                                "LocalPath",
                                "RemotePath",
                        }, null, null, null, null,
                        "PlayOrder");
                if (mediaCursor == null) {
                    LOG.error("saveLocalPlaylistToCloud: error getting items for collection " + localId);
                    continue;
                }
                try {
                    // Empty playlists are not uploaded; continue still closes mediaCursor through
                    // finally.
                    if (mediaCursor.getCount() == 0) {
                        LOG.info("saveLocalPlaylistToCloud: skipping empty collection " + localName);
                        continue;
                    }
                    ArrayList<PlaylistItem> items = new ArrayList<>();
                    while (mediaCursor.moveToNext()) {
                        PlaylistItem playlistItem = new PlaylistItem();
                        playlistItem.s = mediaCursor.getString(0);
                        // Each item stores the signature plus the file name only, taken from
                        // RemotePath or from LocalPath when RemotePath is NULL;
                        // /sdcard/Music/a.mp3 becomes a.mp3.
                        if (mediaCursor.isNull(2)) {
                            playlistItem.f = mediaCursor.getString(1);
                        }
                        else {
                            playlistItem.f = mediaCursor.getString(2);
                        }
                        // only the file name is kept
                        if (playlistItem.f != null) {
                            playlistItem.f = new File(playlistItem.f).getName();
                        }
                        items.add(playlistItem);
                    }

                    Playlist playlist = new Playlist();
                    if (!App.isClassicPlayer) {
                        // owner is set only for the Realtime Database, whose playlistsQuery
                        // filters on it.
                        playlist.owner = user.getUid();
                    }
                    playlist.dateModified = dateModified;
                    playlist.dateCreated = dateAdded;
                    playlist.name = localName;
                    playlist.items = items;
                    if (App.isClassicPlayer) {
                        final String remoteId = localRemoteId;
                        if (remoteId == null) {
                            cloudPlaylistsRef.add(playlist.toMap())
                                    .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                                        @Override
                                        public void onComplete(Task<DocumentReference> task) {
                                            if (task.isSuccessful()) {
                                                DocumentReference newRef = task.getResult();
                                                String key = newRef.getId();
                                                LOG.info("saveLocalPlaylistToCloud: playlist saved key=" + key + " name=" + playlist.name);
                                                ContentValues values = new ContentValues(1);
                                                values.put("RemoteId", key);
                                                // Goes through update on collectionUri (COLLECTION,
                                                // with no DateModified), so writing RemoteId does
                                                // not touch the collection and does not queue this
                                                // upload again.
                                                int count2 = update(NGMediaStore.Collection.collectionUri, values,
                                                        "_id=?",
                                                        new String[]{String.valueOf(localId)});
                                                if (count2 != 1) {
                                                    LOG.error("saveLocalPlaylistToCloud: error updating remoteId on collection " + localId);
                                                }
                                            } else {
                                                LOG.error("saveLocalPlaylistToCloud: error saving playlist name=" + playlist.name,
                                                        task.getException());
                                            }
                                        }
                                    });
                            continue;
                        } else {
                            cloudPlaylistsRef.document(remoteId).set(playlist.toMap()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        LOG.info("saveLocalPlaylistToCloud: playlist saved key=" + remoteId + " name=" + playlist.name);
                                    } else {
                                        LOG.error("saveLocalPlaylistToCloud: error saving playlist name=" + playlist.name,
                                                task.getException());
                                    }
                                }
                            });
                            continue;
                        }
                    }

                    // push().getKey() generates the key on the client, so RemoteId is stored
                    // locally before the network write starts.
                    String remoteId = localRemoteId == null ? playlistsRef.push().getKey() : localRemoteId;
                    if (localRemoteId == null) {
                        ContentValues values = new ContentValues(1);
                        values.put("RemoteId", remoteId);
                        int count2 = update(NGMediaStore.Collection.collectionUri, values,
                                "_id=?",
                                new String[] { String.valueOf(localId) });
                        if (count2 != 1) {
                            LOG.error("saveLocalPlaylistToCloud: error updating remoteId on collection " + localId);
                            continue;
                        }
                    }

                    final String remoteId2 = remoteId;
                    final long localId2 = localId;
                    DatabaseReference playlistRef = playlistsRef.child(remoteId);
                    Map<String, Object> map = playlist.toMap();
                    playlistRef.setValue(map, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (error == null) {
                                LOG.info("saveLocalPlaylistToCloud: playlist saved key=" + remoteId2 + " name=" + playlist.name);
                            }
                            else {
                                LOG.error("saveLocalPlaylistToCloud: error saving playlist name=" + playlist.name,
                                        error.toException());
                                // On failure RemoteId is cleared, so the playlist counts as
                                // unlinked again.
                                ContentValues values = new ContentValues(1);
                                values.putNull("RemoteId");
                                int count2 = update(NGMediaStore.Collection.collectionUri,
                                        values, "_id=?",
                                        new String[] { String.valueOf(localId2) });
                                if (count2 != 1) {
                                    LOG.error("saveLocalPlaylistToCloud: error nulling remoteId on collection "
                                            + localId2);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    LOG.error("saveLocalPlaylistToCloud: error processing items for collection " + localId, e);
                } finally {
                    MiscUtils.closeQuietly(mediaCursor);
                }
            }
        }
        catch (Exception e) {
            LOG.error("saveLocalPlaylistToCloud error", e);
        }
        finally {
            MiscUtils.closeQuietly(c);
        }
    }

    /**
     * Loads Albums into a case-insensitive map keyed "Name|ArtistId", for example "Abbey Road|12".
     * If two rows share a key, the later one wins. A null cursor gives an empty map.
     */
    public final TreeMap queryAlbumIndex(SupportSQLiteDatabase db) {
        TreeMap treeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder("Albums")
                .columns(new String[] {
                        "_id",
                        "Name",
                        "ArtistId",
                }).create());
        if (cursor == null) {
            LOG.error("failed to get albums table data");
            return treeMap;
        }
        int idIndex, nameIndex, artistIdIndex;
        try {
            idIndex = cursor.getColumnIndex("_id");
            nameIndex = cursor.getColumnIndex("Name");
            artistIdIndex = cursor.getColumnIndex("ArtistId");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String key = cursor.getString(nameIndex) + "|" + cursor.getLong(artistIdIndex);
                treeMap.put(key, id);
            }
        }
        finally {
            cursor.close();
        }
        return treeMap;
    }

    /**
     * Loads a Name-to-_id map for table. A duplicate name keeps the last row read, and a null
     * cursor gives an empty map.
     */
    public final TreeMap loadNameIndex(SupportSQLiteDatabase db, String table) {
        TreeMap treeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder(table)
                .columns(new String[]{
                        "_id",
                        "Name"
                }).create());
        if ((cursor == null)){
            LOG.error("failed to get nameListTable for " + table);
            return treeMap;
        }
        try {
            while (cursor.moveToNext()) {
                // Column positions follow the projection: 0 is _id and 1 is Name.
                String key = cursor.getString(1);
                Long value = cursor.getLong(0);
                treeMap.put(key, value);
            }
        }
        finally {
            cursor.close();
        }

        return treeMap;
    }

    /**
     * Runs before collections are deleted. It removes the first matching collection's m3u file
     * and, unless isRemoteOnly is set, its cloud copy. With a live playlist listener the cloud
     * copy is marked trashed, so listening devices drop theirs through syncCloudPlaylist; without
     * one it is deleted outright.
     */
    public final void removePlaylistFiles(SupportSQLiteDatabase db, TableAndWhere tableAndWhere,
            String[] selectionArgs, boolean isRemoteOnly) {
        File dir = NGMediaProviderUtil.getPlaylistDir(getContext());
        Cursor c = null;
        try {
            c = db.query(SupportSQLiteQueryBuilder
                    .builder(tableAndWhere.table)
                    .columns(new String[] {
                            "RemoteId",
                            "Name"
                    }).selection(tableAndWhere.where, selectionArgs).create());
            // remove m3u playlist
            if (c != null && c.moveToNext()) {
                if (!c.isNull(0) && !isRemoteOnly) {
                    final String remoteId = c.getString(0);
                    if (App.isClassicPlayer) {
                        CollectionReference playlistsRef = cloudPlaylistsRef;
                        if (playlistsRef != null) {
                            if (playlistsListener != null) {
                                HashMap map = new HashMap();
                                map.put("trashed", Boolean.TRUE);
                                // set without merge replaces the whole document with just
                                // trashed=true.
                                cloudPlaylistsRef.document(remoteId).set(map)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {

                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    LOG.info("cloud playlist trashed: " + remoteId);
                                                } else {
                                                    LOG.error("error trashing cloud playlist " + remoteId, task.getException());
                                                }
                                            }
                                        });
                            }
                            else {
                                // not listening, so remove it outright
                                playlistsRef.document(remoteId).delete()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {

                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    LOG.info("cloud playlist removed: " + remoteId);
                                                } else {
                                                    LOG.error("error removing cloud playlist " + remoteId, task.getException());
                                                }
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if (databaseRef != null) {
                            DatabaseReference playlistRef = databaseRef.child("playlists").child(remoteId);
                            if (!playlistsChildListening) {
                                playlistRef.removeValue(new DatabaseReference.CompletionListener() {

                                    @Override
                                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                                        if (error == null) {
                                            LOG.info("cloud playlist removed: " + remoteId);
                                        } else {
                                            LOG.error("error removing cloud playlist " + remoteId, error.toException());
                                        }
                                    }
                                });
                            } else {
                                // mark the playlist as trashed instead of removing it
                                HashMap map = new HashMap();
                                // updateChildren with null values removes those children, leaving
                                // only trashed=true on the playlist node.
                                map.put("dateModified", null);
                                map.put("dateCreated", null);
                                map.put("trashed", Boolean.TRUE);
                                map.put("items", null);
                                map.put("name", null);
                                playlistRef.updateChildren(map,
                                        new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                if (databaseError == null) {
                                                    LOG.info("cloud playlist trashed: " + remoteId);
                                                } else {
                                                    LOG.error("error trashing cloud playlist " + remoteId, databaseError.toException());
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                String name = c.getString(1);
                // The file name is the collection name with reserved characters stripped, plus
                // .m3u, inside the playlist directory.
                File playlistFile = new File(dir, FileUtils.stripReservedChars(name) + ".m3u");
                if (playlistFile.exists()) {
                    playlistFile.delete();
                }
            }
        }
        catch (Exception e) {
            LOG.error("error deleting m3u file", e);
        }
        finally {
            MiscUtils.closeQuietly(c);
        }
    }

    /**
     * Opens the Room database. On the first call, or after resetDatabase, it also loads the five
     * name indexes and registers the media observer. Any exception is logged and null is returned,
     * which callers treat as "database unavailable".
     */
    public final SupportSQLiteDatabase openDatabase(boolean writable) {
        try {
            SupportSQLiteDatabase database;
            if (writable) {
                database = getOpenHelper().getWritableDatabase();
            }
            else {
                database = getOpenHelper().getReadableDatabase();
            }
            if (albumIndex == null) {
                registerMediaObserver();
                albumIndex = queryAlbumIndex(database);
                albumNameIndex = loadNameIndex(database, "Albums");
                artistIndex = loadNameIndex(database, "Artists");
                composerIndex = loadNameIndex(database, "Composers");
                genreIndex = loadNameIndex(database, "Genres");
            }
            return database;
        }
        catch (Exception e) {
            LOG.error("error getting database", e);
            return null;
        }
    }

    public final SupportSQLiteDatabase openReadableDatabase() {
        return openDatabase(false);
    }

    /**
     * Returns the _id values of rows matching selection, or null when there are none or the query
     * failed; it never returns an empty list.
     */
    public final ArrayList queryIds(String table, String selection) {
        ArrayList<Long> ids = null;
        Cursor cursor = queryTable(table, new String[] { "_id" }, selection, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    ids = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getLong(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Plain query helper that opens the database under lock and returns the cursor, or null on
     * failure. The caller must close the cursor.
     */
    public final Cursor queryTable(String table, String[] columns, String selection,
                              String[] selectionArgs, String groupBy, String having, String sortOrder) {
        synchronized(lock) {
            SupportSQLiteDatabase db = openReadableDatabase();
            if (db == null) {
                return null;
            }
            try {
                return db.query(SupportSQLiteQueryBuilder.builder(table).columns(columns)
                        .selection(selection, selectionArgs).groupBy(groupBy).having(having)
                        .orderBy(sortOrder).create());
            } catch (Exception e) {
                LOG.error("query error", e);
                return null;
            }
        }
    }

    /**
     * Like queryTable but takes an SQLiteQueryBuilder, for joins and appendWhere clauses. The
     * platform builder produces the SQL with no LIMIT, and it runs on the SupportSQLite database.
     */
    public final Cursor queryWithBuilder(SQLiteQueryBuilder builder, String[] columns, String selection,
                                    String[] selectionArgs, String groupBy, String having, String sortOrder) {
        synchronized(lock) {
            SupportSQLiteDatabase db = openReadableDatabase();
            if (db == null) {
                return null;
            }
            try {
                String sql = builder.buildQuery(columns, selection, groupBy, having, sortOrder, null);
                return db.query(sql,
                        selectionArgs != null ? selectionArgs : new String[0]);
            } catch (Exception e) {
                LOG.error("query error", e);
                return null;
            }
         }
    }

    /**
     * Shared delete path. Public delete passes isRemoteOnly false, and syncCloudPlaylist passes
     * true for a playlist already trashed in the cloud. Returns the number of rows deleted.
     */
    public int deleteRows(Uri uri, String selection, String[] selectionArgs, boolean isRemoteOnly) {
        enforceCallerAllowed();
        int match = URI_MATCHER.match(uri);
        int count = 0;
        long[] mediaIds = null;

        synchronized(lock) {
            SupportSQLiteDatabase db = openWritableDatabase();
            if (db == null) {
                return count;
            }
            TableAndWhere tableAndWhere = resolveTableAndWhere(uri, match, selection);
            // Playlist files and cloud copies are handled before the rows are deleted, because
            // removePlaylistFiles reads RemoteId and Name from those rows.
            if (match == COLLECTION || match == COLLECTION_ID) {
                removePlaylistFiles(db, tableAndWhere, selectionArgs, isRemoteOnly);
            }
            else if (match == SOURCES_ID) {
                // The source's media ids are collected first, so they can be broadcast after the
                // delete.
                long sourceId = Long.parseLong(uri.getPathSegments().get(1));
                mediaIds = findMediaIdsBySource(sourceId);
            }
            count = db.delete(tableAndWhere.table, tableAndWhere.where,
                            selectionArgs);
            // Deleting folders invalidates folderIds, which could otherwise return ids of deleted
            // rows.
            if (count != 0 && (match == FOLDER || match == FOLDER_ID)) {
                synchronized (folderIds) {
                    folderIds.clear();
                }
            }
        }

        if (count > 0) {
            notifyUriChanged(uri);
            // Media deletions refresh the special collections' member URIs, genres and composers,
            // and queue orphan cleanup 100 ms later, debounced.
            if (match == MEDIA || match == MEDIA_ID || match == SOURCES_ID) {
                if (match == MEDIA_ID) {
                    long[] mediaIdArgs = new long[] { Long.valueOf(uri.getPathSegments().get(1))};
                    sendMediaDeletedBroadcast(mediaIdArgs);
                }
                else if (match == SOURCES_ID) {
                    notifyUriChanged(NGMediaStore.Media.mediaUri);
                    sendMediaDeletedBroadcast(mediaIds);
                }
                for (int i = 0; i < specialCollectionIds.length; i++) {
                    notifyUriChanged(NGMediaStore.Collection.Members.buildMembersUri(specialCollectionIds[i]));
                }
                notifyUriChanged(NGMediaStore.Genre.genreUri);
                notifyUriChanged(NGMediaStore.Composer.composerUri);
                workerHandler.removeMessages(MSG_CLEANUP_DATABASE);
                workerHandler.sendEmptyMessageDelayed(MSG_CLEANUP_DATABASE, 100);
            }
            else if (match == COLLECTION || match == COLLECTION_ID) {
                if (SettingsUtils.isPinnedSyncEnabled(getContext())) {
                    mainHandler.removeMessages(MSG_SYNC_PINNED);
                    mainHandler.sendEmptyMessageDelayed(MSG_SYNC_PINNED, 1000);
                }
            }
        }
        return count;
    }

    /**
     * Rebuilds a folder's path by following ParentId up to the root and prepending each Name.
     * Folder 9 "Rock", whose parent 4 "Music" has no parent, gives "Music/Rock/", returned as a
     * one-row Path cursor holding "Music/Rock". A missing row anywhere in the chain gives null.
     */
    public final Cursor queryFolderPath(SupportSQLiteDatabase db, long folderId) {
        String path = "";
        String[] projection = new String[] { "Name", "ParentId" };
        String selection = "_id=?";
        while (true) {
            Cursor c = null;
            try {
                c = db.query(SupportSQLiteQueryBuilder
                        .builder("Folders")
                        .columns(projection)
                        .selection(selection, new String[] { String.valueOf(folderId)})
                        .create());
                if (c != null && c.moveToNext()) {
                    path = c.getString(0) + "/" + path;
                    if (c.isNull(1)) {
                        break;
                    }
                    folderId = c.getLong(1);
                    continue;
                }
                LOG.error("null or empty cursor when querying folders");
            }
            finally {
                MiscUtils.closeQuietly(c);
            }
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String [] { "Path" }, 1);
        cursor.addRow(new Object[] { path.substring(0, path.length()-1) });
        return cursor;
    }

    /**
     * Returns the Artists id for name, inserting a row when the index has none. Empty and
     * placeholder names share the "<unknown>" row, whose SortName is the localized unknown-artist
     * text. Flags 1 marks named artists. -1 means the insert failed and nothing was cached, so the
     * next call tries again.
     */
    public final long getOrCreateArtistId(SupportSQLiteDatabase db, String name) {
        synchronized (artistIndex) {
            String sortName = null;
            if (TextUtils.isEmpty(name) ||
                    artistPlaceholders.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownArtistName;
            }
            String key = name.toLowerCase();
            Long id = (Long) artistIndex.get(key);
            if (id != null) {
                return id;
            }
            if (sortName == null) {
                // SortName for a real name comes from StringUtils.stripLeadingArticle.
                sortName = StringUtils.stripLeadingArticle(name);
            }
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("DateAdded", System.currentTimeMillis());
            if (!"<unknown>".equals(name)) {
                values.put("Flags", 1L);
            }
            id = db.insert("Artists", 0, values);
            if (id == -1) {
                LOG.error("error inserting artist: " + name);
            }
            else {
                artistIndex.put(key, id);
                // A new artist notifies albumArtistUri, which album-artist cursors observe.
                notifyUriChanged(NGMediaStore.Artist.albumArtistUri);
            }
            return id;
        }
    }

    /**
     * The same lookup-or-insert as getOrCreateArtistId, for Composers and without Flags. A new row
     * notifies composerUri.
     */
    public final long getOrCreateComposerId(SupportSQLiteDatabase db, String name) {
        synchronized (composerIndex) {
            String sortName = null;
            if (TextUtils.isEmpty(name) ||
                    composerPlaceholders.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownComposerName;
            }
            String key = name.toLowerCase();
            Long id = (Long) composerIndex.get(key);
            if (id != null) {
                return id;
            }
            if (sortName == null) {
                sortName = StringUtils.stripLeadingArticle(name);
            }
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("DateAdded", System.currentTimeMillis());
            id = db.insert("Composers", 0, values);
            if (id == -1) {
                LOG.error("error inserting composer: " + name);
            }
            else {
                composerIndex.put(key, id);
                notifyUriChanged(NGMediaStore.Composer.composerUri);
            }
            return id;
        }
    }

    /**
     * The same again for Genres. No notification is sent here; bulkInsert notifies genreUri for
     * media inserts.
     */
    public final long getOrCreateGenreId(SupportSQLiteDatabase db, String name) {
        synchronized (genreIndex) {
            String sortName = null;
            if (TextUtils.isEmpty(name) ||
                    genrePlaceholders.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownGenreName;
            }
            String key = name.toLowerCase();
            Long id = (Long) genreIndex.get(key);
            if (id != null) {
                return id;
            }
            if (sortName == null) {
                sortName = StringUtils.stripLeadingArticle(name);
            }
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("DateAdded", System.currentTimeMillis());
            id = db.insert("Genres", 0, values);
            if (id == -1) {
                LOG.error("error inserting genre: " + name);
            }
            else {
                genreIndex.put(key, id);
            }
            return id;
        }
    }

    /** The id of an album with this name, whatever its artist, or -1 when there is none. */
    private long findAlbumIdByName(String albumName) {
        // Takes only the albumNameIndex monitor. getOrCreateAlbumId takes it nested inside the
        // albumIndex monitor, so the two are always acquired in that order.
        synchronized (albumNameIndex) {
            Long id = (Long) albumNameIndex.get(albumName.toLowerCase());
            return id != null ? id : -1;
        }
    }

    /**
     * Finds or creates the album for a name and artist id. The index key is the lowercased name,
     * "|", and the artist id, for example "<unknown>|3". A new album is also entered in
     * albumNameIndex, so later name-only lookups find it.
     */
    public final long getOrCreateAlbumId(SupportSQLiteDatabase db, String name, long artistId) {
        synchronized (albumIndex) {
            String sortName = null;
            if (TextUtils.isEmpty(name) || albumPlaceholders.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownAlbumName;
            }
            String nameKey = name.toLowerCase();
            String key = nameKey + "|" + artistId;
            Long id = (Long) albumIndex.get(key);
            if (id != null) {
                return id;
            }
            if (sortName == null) {
                sortName = StringUtils.stripLeadingArticle(name);
            }
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("ArtistId", artistId);
            values.put("DateAdded", System.currentTimeMillis());
            if (!"<unknown>".equals(name)) {
                values.put("Flags", 1L);
            }
            id = db.insert("Albums", 0, values);
            if (id == -1) {
                LOG.error("NGMediaProvider", "error inserting album: " + key);
            }
            else {
                albumIndex.put(key, id);
                synchronized (albumNameIndex) {
                    albumNameIndex.put(nameKey, id);
                }
                notifyUriChanged(NGMediaStore.Album.albumUri);
            }
            return id;
        }
    }

    /**
     * Returns the Sources id for a type, and for info when it is given, inserting a row when none
     * matches. Returns -1 when the query or the database fails. With info null the match is on
     * Type alone.
     */
    public final long getOrCreateSourceId(NGMediaStore.SourceType sourceType, String info) {
        Cursor cursor = null;
        try {
            String selection = info != null ? "Type=? AND Info=?" : "Type=?";
            String type = String.valueOf(sourceType.getValue());
            String[] args = info != null ? new String[] { type, info } : new String[] { type };
            cursor = queryTable("Sources",
                    new String[] { "_id" },
                    selection, args, null, null, null);
            if (cursor == null) {
                LOG.error("null cursor when querying source");
                return -1;
            }
            if (cursor.getCount() == 0) {
                synchronized(lock) {
                    SupportSQLiteDatabase db = openWritableDatabase();
                    if (db == null) {
                        return -1;
                    }
                    ContentValues values = new ContentValues();
                    values.put("Type", sourceType.getValue());
                    if (info != null) {
                        values.put("Info", info);
                    }
                    return db.insert("Sources",  0, values);
                }
            }
            return cursor.moveToNext() ? cursor.getLong(0) : -1;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns a path such as "/Music/Rock/" into the id of its last folder, creating any missing
     * levels. Each level is cached in folderIds under its lowercased cumulative key ("music", then
     * "music/rock"), so later tracks in the same folder need no query. Returns -1 for an empty
     * path or a failed lookup or insert.
     */
    public final long getOrCreateFolderId(SupportSQLiteDatabase db, String path) {
        synchronized (folderIds) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.length() == 0) {
                return -1;
            }
            long lastId = -1;
            String key = "";
            String[] names = path.split("/");
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                String boundKey = key + name.toLowerCase();
                if (folderIds.containsKey(boundKey)) {
                    lastId = folderIds.get(boundKey);
                    key = boundKey + "/";
                    continue;
                }
                String selection = null;
                String[] selectionArgs = null;
                if (lastId != -1) {
                    selection = "ParentId=? AND Name=?";
                    selectionArgs = new String[]{String.valueOf(lastId), name};
                } else {
                    // Top-level names are compared with LIKE, which SQLite applies
                    // case-insensitively for ASCII letters, while child names use exact =.
                    selection = "ParentId IS NULL AND Name LIKE ?";
                    selectionArgs = new String[]{name};
                }
                Cursor cursor = null;
                try {
                    cursor = db.query(SupportSQLiteQueryBuilder.builder("Folders")
                            .columns(new String[] { "_id" })
                            .selection(selection, selectionArgs).create());
                    if (cursor == null) {
                        LOG.error("null cursor when querying folders");
                        return -1;
                    }
                    if (cursor.getCount() == 0) {
                        ContentValues values = new ContentValues();
                        values.put("Name", name);
                        if (lastId != -1) {
                            values.put("ParentId", lastId);
                        }
                        lastId = db.insert("Folders", 0, values);
                        if (lastId == -1) {
                            return -1;
                        }
                    } else if (cursor.moveToNext()) {
                        lastId = cursor.getLong(0);
                    } else {
                        return -1;
                    }
                    // Only levels that resolved are cached; an early return leaves that level
                    // uncached.
                    folderIds.put(boundKey, lastId);
                } finally {
                    MiscUtils.closeQuietly(cursor);
                }
                key = boundKey + "/";
            }
            return lastId;
        }
    }

    /**
     * Runs runnable.execute in one transaction under lock. An exception from execute rolls back in
     * finally and propagates to the caller. Returns false only when the database can't be opened.
     */
    public final boolean transact(DatabaseRunnable runnable) {
        synchronized(lock) {
            long start = 0;
            String label = runnable.getLabel();
            SupportSQLiteDatabase db = openWritableDatabase();
            if (db != null) {
                db.beginTransaction();
                try {
                    runnable.execute(db);
                    db.setTransactionSuccessful();
                } finally {
                    // The logged time measures endTransaction alone, that is, the commit or
                    // rollback.
                    start = System.currentTimeMillis();
                    db.endTransaction();
                    start = System.currentTimeMillis() - start;
                    LOG.info("transact [" + label + "] took " + start + "ms");
                }
                return true;
            }
            LOG.info("can't transact [" + label + "] as db is not available");
        }
        return false;
    }

    public final SupportSQLiteDatabase openWritableDatabase() {
        return openDatabase(true);
    }

    /**
     * Returns the ids of all Media rows of a source, or null if the cursor was unavailable or
     * yielded fewer rows than getCount reported.
     */
    public final long[] findMediaIdsBySource(long sourceId) {
        long[] mediaIds = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[] { "_id" };
            String selection = "SourceId=?";
            String[] selectionArgs = new String[] { String.valueOf(sourceId) };
            cursor = queryTable("Media", projection,
                    selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                mediaIds = new long[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    mediaIds[i++] = cursor.getLong(0);
                }
                if ( i != count) {
                    mediaIds = null;
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaIds;
    }
}
