package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcelable
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.valreVel.androidPlayer.R
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.CompatUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.PathUtils
import com.valreVel.util.PrefUtils
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.greenrobot.eventbus.EventBus

class MediaLibraryService : Service(), Handler.Callback {
    companion object {
        private val TAG: String = "MediaLibraryService"
        private var instance: MediaLibraryService? = null
        private var importRunning: Boolean = false
        private var pendingImports: MutableList<Intent>? = null

        private val serviceLock = ReentrantLock()

        // Once bound, replays the intents that arrived before the service was available.
        private val serviceConnection = object : ServiceConnection {
            // Draining pendingImports under serviceLock, then nulling it, delivers each queued
            // intent once; a null list means nothing was queued.
            override fun onServiceConnected(cn: ComponentName, binder: IBinder) {
                serviceLock.lock()
                try {
                    instance = (binder as LocalBinder).service
                    pendingImports?.forEach { instance!!.onStartCommand(it, 0, 0) }
                    pendingImports = null
                } finally {
                    serviceLock.unlock()
                }
            }

            override fun onServiceDisconnected(cn: ComponentName) {
                Log.debug(TAG, "onServiceDisconnected")
                // instance stays null from here until the next onServiceConnected.
                instance = null
            }
        }

        val NOTIFICATION_ID: Int = 1378379300
        const val ACTION_IMPORT = "com.valreVel.action.SCAN_STORAGE"
        const val ACTION_IMPORT_PROGRESS = "com.valreVel.action.SCAN_LOCAL_STORAGE"
        const val ACTION_IMPORT_DONE = "com.valreVel.action.SCAN_CLOUD_STORAGE"
        const val ACTION_CANCEL = "com.valreVel.action.EXPORT_PLAYLISTS"
        const val ACTION_SCAN_AIRSYNC = "com.valreVel.action.SCAN_AIRSYNC"
        const val ACTION_SCAN_URI = "com.valreVel.action.SCAN_URI"
        const val EXTRA_FLAGS2 = "Parcelable"
        const val EXTRA_COLLECTION = "SourceType"
        const val EXTRA_PLAYLIST_ID = "PlaylistId"
        const val EXTRA_PLAYLISTS = "Playlists"
        private const val EXTRA_FLAGS = "Flags"
        /**
         * These are bits and can be combined, e.g. FLAG_CLOUD or FLAG_RESET gives 6.
         */
        const val FLAG_AUTO_IMPORT = 1 shl 0
        const val FLAG_CLOUD = 1 shl 1
        const val FLAG_RESET = 1 shl 2

        private const val SCAN_MESSAGE_ID: Int = 1032
        private const val MUSIC_SELECTION = "is_music == 1"
        private const val PREF_AIRSYNC_LAST_MODIFIED = "AirSyncLastModificationDate2"
        private const val LEGACY_FILES_PATH = "android/data/com.valrevel.androidplayer/files/"
        private const val PREF_PRUNED_MTP_ENTRIES = "PrunedMtpEntries"
        private val LOCK = Any()
        private const val PREF_LAST_METADATA_COUNT = "LastMetadataCount"

        private const val METADATA_FILE_NAME: String = "metadata.sqlite3"

        private val METADATA_COLUMNS = arrayOf(
            "SourceType",
            "RemoteId",
            "LocalPath",
            "RemotePath",
            "Type",
            "MimeType",
            "AudioCodec",
            "Title",
            "ArtistName",
            "ComposerName",
            "AlbumName",
            "AlbumArtistName",
            "GenreName",
            "TrackNumber",
            "Duration",
            "Year",
            "UserRating"
        )

        /**
         * Each COLUMN_ index is a position in METADATA_COLUMNS, so reordering, adding or removing
         * a column name means renumbering these to match.
         */
        private const val COLUMN_SOURCE_TYPE: Int = 0
        private const val COLUMN_REMOTE_ID: Int = 1
        private const val COLUMN_LOCAL_PATH: Int = 2
        private const val COLUMN_REMOTE_PATH: Int = 3
        private const val COLUMN_TYPE: Int = 4
        private const val COLUMN_MIME_TYPE: Int = 5
        private const val COLUMN_AUDIO_CODEC: Int = 6
        private const val COLUMN_TITLE: Int = 7
        private const val COLUMN_ARTIST_NAME: Int = 8
        private const val COLUMN_COMPOSER_NAME: Int = 9
        private const val COLUMN_ALBUM_NAME: Int = 10
        private const val COLUMN_ALBUM_ARTIST_NAME: Int = 11
        private const val COLUMN_GENRE_NAME: Int = 12
        private const val COLUMN_TRACK_NUMBER: Int = 13
        private const val COLUMN_DURATION: Int = 14
        private const val COLUMN_YEAR: Int = 15
        private const val COLUMN_USER_RATING: Int = 16

        private val AUDIO_EXTENSIONS = arrayOf(
            "m4a",
            "mp3",
            "flac",
            "ogg",
            "opus",
            "wav",
            "aac",
            "wma",
            "m4b",
            "dsf",
            "aiff",
            "aifc",
            "aif",
            "wv",
            "s3m",
            "xm",
            "mod",
            "it"
        )
        private val VIDEO_EXTENSIONS = arrayOf("mp4", "m4v", "mkv")
        private val PLAYLIST_EXTENSIONS = arrayOf("m3u", "m3u8")
        private const val batchSize = 3
    }

    /**
     * Every bind gets a new LocalBinder, but each one returns this same service.
     */
    override fun onBind(intent: Intent): LocalBinder {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    class ScanCompletedEvent

    private var wakeLock: PowerManager.WakeLock? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var database: SQLiteDatabase? = null

    private val audioExtensions: List<String> by lazy { AUDIO_EXTENSIONS.toList() }
    /**
     * Audio extensions come first, then video.
     */
    private val allMediaExtensions: List<String> by lazy { listOf(*AUDIO_EXTENSIONS, *VIDEO_EXTENSIONS) }
    private val playlistExtensions: List<String> by lazy { PLAYLIST_EXTENSIONS.toList() }

    private val lazyServiceConnection: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(applicationContext, "general")
            .D(1)
            .setSmallIcon(R.drawable.ic_stat_all_inclusive)
            .t(true)
            .w(false)
            .setOngoing(true)
    }

    fun handleIntent(intent: Intent) {
        val action = intent.action
        val context = applicationContext
        if (ACTION_IMPORT == action) {
            val hasStoragePermission =
                CompatUtils.hasStoragePermission(context) || CompatUtils.hasMediaPermission(context)
            // A missing flags extra reads as 0, so no flags are set.
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            // Reset is bit 2, e.g. flags 5 (auto-import plus reset) gives true.
            val reset = (flags and FLAG_RESET) != 0
            // The local import needs storage or media permission; the cloud import below does not.
            if (hasStoragePermission) importLocalMediaStore(context)
            val isClassicPlayer = App.isClassicPlayer
            if (!isClassicPlayer && SettingsUtils.isAnyCloudLinked(context))
                importMediaFromCloudStorage(context, null, flags)
            EventBus.getDefault().k(ScanCompletedEvent())
            if (hasStoragePermission) {
                if (isClassicPlayer) {
                    // The stored AirSync value is removed before scanning, so a reset scan never
                    // sees the old value.
                    if (reset) {
                        PrefUtils.removePref(context, PREF_AIRSYNC_LAST_MODIFIED)
                    }
                    scanAirSyncDatabase(context, null)
                }
                // Playlist import runs on reset or when auto-import is enabled, and never with
                // Twistpass.
                if ((reset || SettingsUtils.isPlaylistAutoImport(context)) && !PremiumUtils.hasTwistpass(context)) {
                    importPlaylists(context, reset)
                }
            }
            // Only for the classic player, and skipped on a reset.
            if (isClassicPlayer && !reset) {
                removeCollection(context, -1)
            }
        } else if (ACTION_IMPORT_PROGRESS == action) {
            if (CompatUtils.hasStoragePermission(context) || CompatUtils.hasMediaPermission(context)) {
                importLocalMediaStore(context)
                EventBus.getDefault().k(ScanCompletedEvent())
            } else {
                Log.debug(TAG, "aborting ACTION_SCAN_LOCAL_STORAGE, !hasStoragePermission")
            }
        } else if (ACTION_IMPORT_DONE == action) {
            // A missing collection extra gives -1, which becomes a null sourceType; an ordinal
            // outside SourceType's range throws ArrayIndexOutOfBoundsException.
            val ordinal = intent.getIntExtra(EXTRA_COLLECTION, -1)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            val sourceType =
                if (ordinal != -1) NGMediaStore.SourceType.values()[ordinal] else null
            importMediaFromCloudStorage(context, sourceType, flags)
            EventBus.getDefault().k(ScanCompletedEvent())
        } else if (ACTION_SCAN_URI == action) {
            val uri = intent.data
            if (uri != null) scanUri(context, uri)
        } else if (ACTION_CANCEL == action) {
            // A missing playlist id reads as -1.
            val id = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1)
            removeCollection(context, id)
        } else if (ACTION_SCAN_AIRSYNC == action) {
            scanAirSyncDatabase(
                context,
                intent.getParcelableExtra<Parcelable>(EXTRA_FLAGS2)
            )
        }
    }

    fun openCloudMetadataDatabase(context: Context) {
        // Opens at most once per service instance, and only with Twistpass; otherwise this returns
        // without doing anything.
        if (PremiumUtils.hasTwistpass(context) && database == null) {
            val file = File(FileUtils.getPreferredFilesDir(context), METADATA_FILE_NAME)

            // The download is attempted only when no readable local copy exists; an existing file
            // is opened as it is.
            if (!PathUtils.isReadableFile(file.path)) {
                // Without a signed-in user, nothing is downloaded and database stays null.
                val user = FirebaseAuth.getInstance().currentUser ?: return
                val ref = FirebaseStorage.getInstance().n(user.E0()).child(METADATA_FILE_NAME)
                val task = ref.getFile(file)
                try {
                    // Tasks.await blocks for up to 30 seconds and throws when called on the main
                    // thread, so this must run on a worker thread.
                    val taskSnapshot = Tasks.await(task, 30L, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    Log.error(TAG, "error downloading cloud metadata", e)
                    // On a failed or timed-out download, database stays null, so a later call
                    // tries again.
                    return
                }
            }

            // Opening happens both after a download and when a readable file was already there.
            try {
                database =
                    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: Exception) {
                // An open failure leaves database null; the error is logged, not rethrown.
                Log.error(TAG, "error opening cloud metadata", e)
            }
        }
    }

}
