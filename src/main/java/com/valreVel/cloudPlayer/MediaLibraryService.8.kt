package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcelable
import android.os.PowerManager
import android.provider.MediaStore
import androidx.compose.runtime.internal.StabilityInferred
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.ContentUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PrefUtils
import com.valreVel.util.SQLiteUtils
import com.valreVel.util.StringUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.concurrent.withLock

@StabilityInferred(parameters = 0)
class MediaLibraryService : Service(), Handler.Callback {

    var wakeLock: PowerManager.WakeLock? = null
    var handlerThread: HandlerThread? = null
    var handler: Handler? = null
    var database: SQLiteDatabase? = null
    private val audioExtensions by lazy { createAudioExtensions() }
    private val allMediaExtensions by lazy { createAllMediaExtensions() }
    private val playlistExtensions by lazy { createPlaylistExtensions() }

    companion object {

        fun prepareAirSyncDatabase(context: Context) {
            // Everything runs under syncLock so two callers cannot interleave the rename, the
            // seeding and the marker file writes.
            synchronized(syncLock) {
                val baseDir = FileUtils.getValreVelDir(context)
                Log.info(TAG, "sync dir: " + baseDir.path)
                val syncDir = File(baseDir, "valreVel")
                val dbPath = File(syncDir, "MediaDatabase.sqlite3")
                val newDbPath = File(syncDir, "MediaDatabase.sqlite3.new")
                val validFile = File(syncDir, "MediaDatabase.sqlite3.valid")
                // A .new database is promoted only when the .valid marker sits next to it. The
                // marker is deleted only after a successful rename, so a failed rename leaves both
                // files in place for the next call to retry.
                if (newDbPath.exists() && validFile.exists()) {
                    // The old file is removed first because File.renameTo can fail when the target
                    // already exists.
                    if (dbPath.exists()) {
                        dbPath.delete()
                    }
                    if (!newDbPath.renameTo(dbPath)) {
                        Log.error(TAG, "prepAirSyncDatabase: error renaming .new database file")
                    } else {
                        Log.info(TAG, "prepAirSyncDatabase: renamed .new database file")
                        validFile.delete()
                    }
                }
                // This also covers the case where the old database was deleted but the rename then
                // failed. The bundled asset reseeds an empty database.
                if (!dbPath.exists()) {
                    if (!syncDir.exists() && !syncDir.mkdir()) {
                        Log.error(TAG, "prepAirSyncDatabase: cannot create dir: " + syncDir.path)
                    }
                    var dbSeed: InputStream? = null
                    try {
                        dbSeed = context.assets.open("sql/AirSync.sqlite3")
                        if (!FileUtils.copyToFile(dbSeed!!, dbPath)) {
                            Log.error(TAG, "prepAirSyncDatabase: error seeding " + dbPath.path)
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "prepAirSyncDatabase: error seeding AirSync db file", e)
                    } finally {
                        MiscUtils.closeQuietly(dbSeed)
                    }
                }
                // This pruning runs once. The flag is set after the loop even if some deletes
                // threw, so a failed delete is not retried.
                if (!PrefUtils.getCachedBoolean(context, prunedMtpEntriesKey, false)) {
                    for (dir in FileUtils.getStorageRoots(context)) {
                        try {
                            // The LIKE pattern matches every MediaStore file entry whose path
                            // starts with the root plus "valreVel". For example,
                            // "/storage/emulated/0/valreVel%" also matches a sibling such as
                            // "valreVelBackup".
                            context.contentResolver.delete(
                                MediaStore.Files.getContentUri("external"), "_data LIKE ?", arrayOf(dir.path + File.separator + "valreVel%")
                            )
                        } catch (e: Exception) {
                            Log.exception(TAG, "prepAirSyncDatabase: error pruning MTP entries", e)
                        }
                    }
                    PrefUtils.setBooleanPref(context, prunedMtpEntriesKey, true)
                }
                for (dir in getStorageDirectories(context)) {
                    NGMediaProviderUtil.refreshFolder(context, dir)
                }
                try {
                    val androidPlayer = File(syncDir, "androidPlayer")
                    if (!androidPlayer.exists()) {
                        androidPlayer.createNewFile()
                    } else {
                        // Grow and shrink the file so it gets written to
                        val rf = RandomAccessFile(androidPlayer, "rw")
                        val len = rf.length()
                        rf.setLength(len + 1)
                        rf.setLength(len)
                        rf.close()
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "prepAirSyncDatabase: error creating androidPlayer file", e)
                }
                NGMediaProviderUtil.refreshFolder(context, syncDir)
            }
        }

        /**
         * The name must be non-null or the !! throws. Only the first two parts are compared: "A;A"
         * and "A;A;B" both give "A", while "A;B" and ";A" come back unchanged.
         */
        fun dedupeSemicolonName(name: String?): String {
            val cleanName = StringUtils.cleanName(name!!.trim { it <= ' ' })!!
            val semicolon = cleanName.indexOf(';')
            if (semicolon > 0) {
                // A name like "A;A" is reduced to "A"
                val values = cleanName.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (values.size > 1 && values[0] == values[1]) {
                    return cleanName.substring(0, semicolon)
                }
            }
            return cleanName
        }

        fun uploadMediaDatabase(context: Context) {
            // Upload needs both a Twistpass and a signed-in Firebase user; otherwise nothing is
            // written.
            if (!PremiumUtils.hasTwistpass(context)) return
            val user = FirebaseAuth.getInstance().currentUser ?: return
            val selectionArgs = arrayOf(NGMediaStore.SourceType.Local.value.toString())
            val mediaUri = NGMediaStore.Media.CONTENT_URI
            val numItems = ContentUtils.countRows(context, mediaUri, "SourceType!=?", selectionArgs)
            val cachedSize = PrefUtils.getCachedInt(context, logTag, 0)
            // This skips the upload when there are no non-local rows, or when the count dropped
            // below the value cached under logTag. That keeps a smaller library from replacing a
            // larger one.
            if (numItems == 0 || numItems < cachedSize) {
                return
            }
            val dbFile = File(FileUtils.getPreferredFilesDir(context), metadataFileName)
            val metaDb: SQLiteDatabase
            try {
                // The previous file is deleted so each upload starts from an empty database rather
                // than adding to old rows.
                dbFile.delete()
                metaDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
                if (!SQLiteUtils.tableExists(metaDb, "Media")) {
                    metaDb.execSQL("CREATE TABLE IF NOT EXISTS Media (\n" +
                        "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "    SourceType INTEGER,\n" +
                        "    RemoteId TEXT,\n" +
                        "    LocalPath TEXT UNIQUE,\n" +
                        "    RemotePath TEXT,\n" +
                        "    Type INTEGER NOT NULL,\n" +
                        "    MimeType TEXT,\n" +
                        "    AudioCodec INTEGER,\n" +
                        "    Title TEXT NOT NULL,\n" +
                        "    ArtistName TEXT,\n" +
                        "    ComposerName TEXT,\n" +
                        "    AlbumName TEXT,\n" +
                        "    AlbumArtistName TEXT,\n" +
                        "    GenreName TEXT,\n" +
                        "    TrackNumber INTEGER,\n" +
                        "    Duration INTEGER,\n" +
                        "    Year INTEGER,\n" +
                        "    UserRating INTEGER\n" +
                        ");")
                }
            } catch (e: Exception) {
                Log.exception(TAG, "error creating database", e)
                return
            }
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(
                    mediaUri,
                    audioProjection,
                    "SourceType!=?",
                    selectionArgs,
                    "SortTitle COLLATE UNICODE"
                )
                // With no rows this returns without uploading. The finally block below still
                // closes both metaDb and the cursor.
                if (cursor == null || cursor.count == 0) {
                    return
                }
                val values = ContentValues()
                // All rows go in one transaction. A throw, such as a duplicate LocalPath under the
                // UNIQUE constraint or a null Title under NOT NULL, rolls back every row, and the
                // outer catch then skips the upload.
                metaDb.beginTransaction()
                try {
                    while (cursor.moveToNext()) {
                        values.clear()
                        values.put("SourceType", cursor.getInt(sourceTypeColumn))
                        values.put("RemoteId", cursor.getString(remoteIdColumn))
                        if (!cursor.isNull(2)) {
                            values.put("LocalPath", cursor.getString(localPathColumn))
                        }
                        if (!cursor.isNull(3)) {
                            values.put("RemotePath", cursor.getString(remotePathColumn))
                        }
                        values.put("Type", cursor.getInt(typeColumn))
                        if (!cursor.isNull(mimeTypeColumn)) {
                            values.put("MimeType", cursor.getString(mimeTypeColumn))
                        }
                        values.put("AudioCodec", cursor.getInt(audioCodecColumn))
                        values.put("Title", cursor.getString(titleColumn))
                        val artistName: String? = cursor.getString(artistNameColumn)
                        val composerName: String? = cursor.getString(composerNameColumn)
                        val albumName: String? = cursor.getString(albumNameColumn)
                        val albumArtistName: String? = cursor.getString(albumArtistNameColumn)
                        val genreName: String? = cursor.getString(genreNameColumn)
                        // "<unknown>" placeholders are left out so those columns stay NULL in the
                        // uploaded copy.
                        if ("<unknown>" != artistName) {
                            values.put("ArtistName", artistName)
                        }
                        if ("<unknown>" != composerName) {
                            values.put("ComposerName", composerName)
                        }
                        if ("<unknown>" != albumName) {
                            values.put("AlbumName", albumName)
                        }
                        if ("<unknown>" != albumArtistName) {
                            values.put("AlbumArtistName", albumArtistName)
                        }
                        if ("<unknown>" != genreName) {
                            values.put("GenreName", genreName)
                        }
                        if (!cursor.isNull(trackNumberColumn)) {
                            values.put("TrackNumber", cursor.getInt(trackNumberColumn))
                        }
                        if (!cursor.isNull(durationColumn)) {
                            values.put("Duration", cursor.getLong(durationColumn))
                        }
                        if (!cursor.isNull(yearColumn)) {
                            values.put("Year", cursor.getInt(yearColumn))
                        }
                        if (!cursor.isNull(userRatingColumn)) {
                            values.put("UserRating", cursor.getInt(userRatingColumn))
                        }
                        metaDb.insertOrThrow("Media", null, values)
                    }
                    metaDb.setTransactionSuccessful()
                } finally {
                    metaDb.endTransaction()
                }
                // The index is created after the bulk insert, so it is built once instead of being
                // updated on every row.
                metaDb.execSQL("CREATE INDEX IF NOT EXISTS MediaRemoteIdIndex ON Media (RemoteId, SourceType);")
            } catch (e: Exception) {
                Log.exception(TAG, "error generating database", e)
                return
            } finally {
                MiscUtils.closeQuietly(metaDb)
                MiscUtils.closeCursor(cursor)
            }
            val storage = FirebaseStorage.getInstance()
            val fileRef = storage.getReference(user.uid).child(metadataFileName)
            // The upload is asynchronous. numItems is handed to the completion callback, and this
            // method returns before the upload finishes.
            fileRef.putFile(Uri.fromFile(dbFile)).addOnCompleteListener { task -> onMetadataUploaded(context, numItems, task) }
        }

        fun startWithParcelable(context: Context, file: Parcelable?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_AIRSYNC
            if (file != null) {
                intent.putExtra(EXTRA_PARCELABLE, file)
            }
            dispatchIntent(context, intent)
        }

        /**
         * A null source type or zero flags leaves the extra absent instead of storing a value.
         */
        fun startWithSourceType(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_SOURCE
            if (sourceType != null) {
                intent.putExtra(EXTRA_SOURCE_TYPE, sourceType.value)
            }
            if (flags != 0) {
                intent.putExtra(EXTRA_FLAGS, flags)
            }
            dispatchIntent(context, intent)
        }

        fun startWithoutExtras(context: Context) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_MEDIASTORE
            dispatchIntent(context, intent)
        }

        fun startWithCollectionId(context: Context, collectionId: Long?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_EXPORT_PLAYLISTS
            if (collectionId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, collectionId)
            }
            dispatchIntent(context, intent)
        }

        /**
         * The application context is used so the binding does not depend on the caller's lifetime.
         */
        fun dispatchIntent(context: Context, intent: Intent) {
            val appContext = context.applicationContext
            serviceLock.withLock {
                // Until the service instance is set, intents are queued. Only the first queued
                // intent triggers bindService; later ones are appended to the same list.
                if (instance == null) {
                    if (pendingIntents == null) {
                        pendingIntents = mutableListOf<Intent>(intent)
                        ready = appContext.bindService(Intent(appContext, MediaLibraryService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
                        if (!ready) {
                            Log.error(TAG, "error binding to MediaLibraryService")
                        }
                    } else {
                        pendingIntents?.add(intent)
                    }
                } else {
                    // Once bound, the intent is delivered directly on the caller's thread while
                    // serviceLock is held, with flags and startId both 0.
                    instance?.onStartCommand(intent, 0, 0)
                }
            }
        }

        fun startImport(context: Context, firstImport: Boolean) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_STORAGE
            if (firstImport) {
                intent.putExtra(EXTRA_FLAGS, FLAG_RESET or defaultCollectionId)
            }
            dispatchIntent(context, intent)
        }

        fun startWithUri(context: Context, uri: Uri) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_URI
            intent.data = uri
            dispatchIntent(context, intent)
        }

        /**
         * unbindService is called only if bindService reported success. An
         * IllegalArgumentException from an unregistered connection is recorded in Crashlytics
         * instead of being thrown.
         */
        fun unbindFromService(context: Context) {
            val appContext = context.applicationContext
            serviceLock.withLock {
                try {
                    if (ready) {
                        appContext.unbindService(serviceConnection)
                    }
                } catch (e: IllegalArgumentException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                // Clearing the queue drops any intents still waiting for a bind. The next
                // dispatchIntent call then binds again from scratch.
                pendingIntents = null
                ready = false
                instance = null
            }
        }

        fun updateLocalPath(context: Context, mediaId: Long, localPath: String, folderPath: String?) {
            // The capacity of 2 covers LocalPath plus the optional FolderPath.
            val values = ContentValues(2)
            values.put("LocalPath", localPath)
            if (folderPath != null) {
                values.put("FolderPath", folderPath)
            }
            // Exactly one row is expected to change. Zero or several rows is only logged, not
            // thrown.
            if (1 != context.contentResolver.update(NGMediaStore.Media.buildMediaUri(mediaId), values, null, null)) {
                Log.error(TAG, "error updating mediaId=$mediaId with localPath=$localPath")
            }
        }

    }
}
