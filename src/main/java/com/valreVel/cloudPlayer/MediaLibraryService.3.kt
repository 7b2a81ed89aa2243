package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import androidx.core.app.NotificationCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PathUtils
import java.io.File
import java.util.Locale

class MediaLibraryService : Service(), Handler.Callback {
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread
    private lateinit var backHandler: Handler
    private var mDatabase: SQLiteDatabase? = null

    private val defaultMediaExtensions: List<String> by lazy { createAudioExtensions() }
    private val alternateMediaExtensions: List<String> by lazy { createAllMediaExtensions() }
    private val mPlaylistExtensions = lazy { createPlaylistExtensions() }

    private fun importM3uPlaylist(context: Context, file: File) {
        val tracks = NGMediaProviderUtil.parseM3uPlaylist(context, file)
        // null means the file could not be parsed, and an empty list means no track resolved.
        // Neither creates a playlist.
        if (tracks == null) {
            Log.warn(TAG, "error parsing m3u playlist: ${file.path}")
            return
        }
        if (tracks.size == 0) {
            Log.warn(TAG, "m3u playlist is empty or tracks not found: ${file.path}")
            return
        }
        // The playlist is named after the file without its extension and keeps the file's
        // modification time.
        NGMediaProviderUtil.createPlaylist(context, PathUtils.getBaseName(file.name), tracks, file.lastModified())
    }

    private fun scanUri(context: Context, uri: Uri) {
        // Only file URIs are scanned. Any other scheme is logged and ignored.
        if ("file" != uri.scheme) {
            Log.debug(TAG, "scanUri: unsupported scheme=${uri.scheme}")
            return
        }
        val file = File(uri.path)
        // Order matters: directories first, then media files, then playlists. A name matching
        // neither list is ignored.
        if (file.isDirectory) {
            importMediaFromFolder(context, file)
            return
        }
        if (isMediaFile(file.name)) {
            importMediaFile(context, file)
            return
        }
        if (isPlaylistFile(file.name)) {
            importM3uPlaylist(context, file)
        }
    }

    private fun updateImportNotification(context: Context, type: NGMediaStore.SourceType, index: Int, count: Int, filename: String?) {
        if (type == NGMediaStore.SourceType.Local) {
            notificationBuilder.k(context.getString(R.string.import_status_local, index, count))
        } else if (index == 0) {
            notificationBuilder.k(context.getString(R.string.import_status_cloud_list, type))
        } else {
            notificationBuilder.k(context.getString(R.string.import_status_cloud, type, index))
        }
        val builder = notificationBuilder.j(filename)
        // Tapping the notification opens the app's launch intent.
        builder.i(PendingIntent.getActivity(context, 0, (application as App).createLaunchIntent(), PendingIntent.FLAG_IMMUTABLE))
        // Posting again under the same NOTIFICATION_ID replaces the progress text instead of
        // adding a new notification.
        startForeground(NOTIFICATION_ID, notificationBuilder.b(), 1)
    }

    private fun removeSource(context: Context, type: NGMediaStore.SourceType, info: String?) {
        // Nothing is deleted if no source of this type and info exists.
        val sourceId = findSourceId(context, type, info)
        if (sourceId != null) {
            MediaDatabase.getInstance(context).sourceDao().delete(sourceId)
        }
    }

    private fun isMediaFile(filename: String): Boolean {
        val extension = PathUtils.getExtension(filename)
        if (extension != null) {
            return mediaExtensions.contains(extension)
        }
        return false
    }

    private fun isPlaylistFile(filename: String): Boolean {
        val extension = PathUtils.getExtension(filename)
        if (extension != null) {
            return playlistExtensions.contains(extension)
        }
        return false
    }

    private fun isDuplicate(context: Context, fileName: String, fileSize: Long): Boolean {
        try {
            return MediaDatabase.getInstance(context).mediaDao().findByFileNameAndSize(fileName, fileSize) != null
        } catch (e: Exception) {
            Log.error(TAG, "error checking for duplicate via filename+size", e)
            // On a lookup error the file is treated as new, so the import continues.
            return false
        }
    }

    private val notificationBuilder: NotificationCompat.Builder
        get() = lazyServiceConnection.value

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            JOB_ID -> {
                try {
                    val i = msg.obj as? Intent
                    if (i != null) {
                        handleIntent(i)
                    }
                } catch (e: InterruptedException) {
                    Log.warn(TAG, "interrupted")
                    // Restore the interrupt flag so the looper thread still sees the interruption
                    // that onDestroy requested.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    Log.error(TAG, "error handling intent", e)
                } finally {
                    // The finally block runs after every job, even a failed one.
                    // onAllRequestsHandled fires only once no further JOB_ID messages are queued.
                    if (!backHandler.hasMessages(JOB_ID)) {
                        onAllRequestsHandled(applicationContext)
                    }
                }
            }
            else -> Log.debug(TAG, "handleMessage: unknown what=${msg.what}")
        }
        // Every message counts as consumed, including unknown ones.
        return true
    }

    /**
     * Must be assigned before notificationBuilder is read. Otherwise the access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lazyServiceConnection: Lazy<NotificationCompat.Builder>

    // media extensions followed by playlist extensions
    private val supportedExtensions: List<String>
        get() {
            val list = ArrayList(mediaExtensions)
            list.addAll(playlistExtensions)
            return list
        }

    private val mediaExtensions: List<String>
        get() {
            // Evaluated on each call, so a change to the videos setting takes effect at the next
            // check. Each list is still built only once.
            return if (SettingsUtils.isVideosScreenEnabled(applicationContext))
                alternateMediaExtensions
            else
                defaultMediaExtensions
        }

    private val playlistExtensions: List<String>
        get() {
            return mPlaylistExtensions.value
        }

    private fun createSourceImportInfo(context: Context, sourceType: NGMediaStore.SourceType, sourceInfo: String?): SourceImportInfo? {
        val sourceId = findSourceId(context, sourceType, sourceInfo)
        if (sourceId != null) {
            val sourceIdVal = sourceId
            val mediaDao = MediaDatabase.getInstance(context).mediaDao()
            // Seeded with all audio media, not just this source's, so an item already present from
            // any source counts as a duplicate.
            val existingSignatures = mediaDao.getMediaByType(NGMediaStore.MediaType.Audio.value).toMutableList()
            val remoteIds = mediaDao.getMediaIdsBySource(sourceIdVal).toMutableList()
            return SourceImportInfo(sourceIdVal, sourceType, existingSignatures, remoteIds)
        }
        return null
    }

    private fun deleteRemovedRemoteIds(context: Context, sii: SourceImportInfo, remoteIds: List<String>?) {
        // An empty list ends here. A null list gets past this check, but the loop below finds
        // nothing, so nothing is deleted.
        if (remoteIds != null && remoteIds.isEmpty()) {
            return
        }

        val mediaDao = MediaDatabase.getInstance(context).mediaDao()
        val locallyKnownIds = mutableListOf<Long>()
        remoteIds?.forEach { remoteId ->
            val mediaId = mediaDao.findIdBySourceAndRemoteId(sii.sourceId, remoteId)
            if (mediaId != null) {
                locallyKnownIds.add(mediaId.toLong())
            }
        }

        if (locallyKnownIds.isNotEmpty()) {
            var totalRowsDeleted = 0
            for (mediaId in locallyKnownIds) {
                val mediaUri = NGMediaStore.Media.buildMediaUri(mediaId)
                totalRowsDeleted += context.contentResolver.delete(mediaUri, null, null)
            }
            Log.debug(TAG, "handled $totalRowsDeleted ${sii.sourceType} deletions")
        }
    }

    private fun fillCloudMetadata(srcType: NGMediaStore.SourceType?, info: ItemInfo): Boolean {
        // Returns false until the database has been opened.
        if (mDatabase == null) {
            return false
        }

        val where: String
        val whereArgs = arrayOfNulls<String>(2)
        // srcType must not be null. Index 1 binds the SourceType placeholder, which comes second
        // in the selection.
        whereArgs[1] = srcType!!.value.toString()

        if (info.remoteId != null) {
            whereArgs[0] = info.remoteId
            where = "RemoteId=?"
        } else if (srcType == NGMediaStore.SourceType.Local) {
            val uri = info.uri!!.first
            whereArgs[0] = uri.path
            where = "LocalPath=?"
        } else {
            return false
        }

        // Placeholder order is the key column first, then SourceType, matching whereArgs.
        val selection = "$where AND SourceType=?"

        var cursor: Cursor? = null
        try {
            cursor = mDatabase!!.query("Media", METADATA_COLUMNS, selection, whereArgs, null, null, null)
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToNext()) {
                val builder = MediaMetadataCompat.Builder()
                MediaCompat.putLongViaReflection(builder, "android.media.metadata.CODEC_AUDIO", cursor.getInt(COLUMN_AUDIO_CODEC).toLong())
                builder.e(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(COLUMN_TITLE))
                if (!cursor.isNull(COLUMN_ARTIST_NAME)) {
                    builder.e(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(COLUMN_ARTIST_NAME))
                }
                if (!cursor.isNull(COLUMN_COMPOSER_NAME)) {
                    builder.e(MediaMetadataCompat.METADATA_KEY_COMPOSER, cursor.getString(COLUMN_COMPOSER_NAME))
                }
                if (!cursor.isNull(COLUMN_ALBUM_NAME)) {
                    builder.e(MediaMetadataCompat.METADATA_KEY_ALBUM, cursor.getString(COLUMN_ALBUM_NAME))
                }
                if (!cursor.isNull(COLUMN_ALBUM_ARTIST_NAME)) {
                    builder.e(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, cursor.getString(COLUMN_ALBUM_ARTIST_NAME))
                }
                if (!cursor.isNull(COLUMN_GENRE_NAME)) {
                    builder.e(MediaMetadataCompat.METADATA_KEY_GENRE, cursor.getString(COLUMN_GENRE_NAME))
                }
                if (!cursor.isNull(COLUMN_TRACK_NUMBER)) {
                    val trackNum = cursor.getInt(COLUMN_TRACK_NUMBER)
                    // Track and disc share one stored integer: track is the last three digits,
                    // disc is the rest. For example, 2005 becomes disc 2, track 5, and 17 becomes
                    // disc 0, track 17.
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, (trackNum % 1000).toLong())
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, (trackNum / 1000).toLong())
                }
                if (!cursor.isNull(COLUMN_DURATION)) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(COLUMN_DURATION))
                }
                if (!cursor.isNull(COLUMN_YEAR)) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, cursor.getInt(COLUMN_YEAR).toLong())
                }
                if (!cursor.isNull(COLUMN_USER_RATING)) {
                    // The stored rating is read as a number of stars out of five.
                    builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, cursor.getInt(COLUMN_USER_RATING).toFloat()))
                }
                if (!cursor.isNull(COLUMN_MIME_TYPE)) {
                    info.mimeType = cursor.getString(COLUMN_MIME_TYPE)
                }
                info.isFolder = cursor.getInt(COLUMN_TYPE) == NGMediaStore.MediaType.Video.value
                val metadata = builder.build()
                info.metadata = metadata
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            Log.error(TAG, "error querying cloud metadata", e)
            return false
        } finally {
            // The cursor is closed on every path, including errors and no match.
            MiscUtils.closeQuietly(cursor)
        }
    }

    private fun buildImportValues(context: Context, sii: SourceImportInfo, info: ItemInfo): ContentValues? {
        try {
            val values = buildContentValuesStatic(context, info)
            if (values != null) {
                val signatureStr = values.getAsString("Signature")
                // Signatures seen earlier in this import are also in the list, so a second copy in
                // the same run is skipped too.
                if (sii.existingSignatures.contains(signatureStr)) {
                    Log.debug(TAG, "skipping duplicate from ${sii.sourceType}: signature=${signatureStr}, fileName=${info.fileName}")
                } else {
                    // Artwork and column values are written only for a signature not seen before.
                    sii.existingSignatures.add(signatureStr!!)

                    val data = info.data
                    if (data != null) {
                        ArtworkUtils.saveArtwork(context, signatureStr, data)
                    }

                    values.put("SourceId", sii.sourceId)
                    values.put("RemoteId", info.remoteId)
                    values.put("RemotePath", buildFilePath(info.folderPath, info.fileName))
                    if (info.folderPath != null) {
                        values.put("FolderPath", info.folderPath)
                    }
                    return values
                }
            }
        } catch (e: Exception) {
            Log.error(TAG, "error importing media file from ${sii.sourceType}: ${info.fileName}", e)
        }
        return null
    }

    // imports the cursor's paths (column 0) that are not yet known for the source
    private fun importFromCursor(context: Context, cursor: Cursor, sourceId: Long): Int {
        // Paths are compared in lower case with Locale.ROOT, so the match does not depend on the
        // device language. The newPaths check also drops repeats within the cursor.
        val knownPaths = MediaDatabase.getInstance(context).mediaDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.ROOT) }
        val newPaths = ArrayList<String>()
        while (cursor.moveToNext()) {
            val path = cursor.getString(0)!!
            if (!knownPaths.contains(path.lowercase(Locale.ROOT)) && !newPaths.contains(path) && File(path).isImportable()) {
                newPaths.add(path)
            }
        }
        return importLocalFiles(context, newPaths, sourceId)
    }

    private fun importMediaFile(context: Context, file: File) {
        val path = file.path
        Log.debug(TAG, "importMediaFile: $path")
        val sourceId = findSourceId(context, NGMediaStore.SourceType.Local, null)
        if (sourceId != null) {
            val knownPaths = MediaDatabase.getInstance(context).mediaDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.ROOT) }
            // Uses the same case-insensitive path match as importFromCursor. An already known file
            // is not imported, and onImportFinished is not called for it.
            if (!knownPaths.contains(path!!.lowercase(Locale.ROOT))) {
                val count = importLocalFiles(context, listOf(path), sourceId)
                onImportFinished(context, count)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.debug(TAG, "onCreate")
        // A partial wake lock keeps the CPU running for imports from onCreate until onDestroy.
        wakeLock = getPowerManager(this).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + ":MediaLibrary")
        wakeLock.acquire()
        val thread = HandlerThread(TAG)
        thread.start()
        handlerThread = thread
        backHandler = Handler(handlerThread.looper, this)
    }

    override fun onDestroy() {
        // Interrupt first so a blocking step in the current job can end with InterruptedException.
        // quit() then drops any jobs still queued.
        handlerThread.interrupt()
        handlerThread.quit()
        MiscUtils.closeDatabase(mDatabase)
        mDatabase = null
        // STOP_FOREGROUND_REMOVE also removes the import notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        try {
            // release() throws if the lock is no longer held. The error is logged so onDestroy
            // still completes.
            wakeLock.release()
        } catch (e: Exception) {
            Log.error(TAG, "WakeLock release error", e)
        }
        Log.debug(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * existingSignatures grows while an import runs. It holds every signature accepted so far.
     */
    private class SourceImportInfo internal constructor(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
    )

    companion object {
        private const val TAG = "MediaLibraryService"
        private const val NOTIFICATION_ID = 2
        val ACTION_IMPORT_DONE = MediaLibraryService::class.java.canonicalName + ".ACTION_IMPORT_DONE"

        private val PLAYLIST_EXTENSIONS = arrayOf("asx", "b4s", "cue", "m3u", "m3u8", "pls", "wax", "wpl", "xspf", "zpl")

        private const val BATCH_SIZE = 16
        /**
         * Used as the Message.what value for queued import intents.
         */
        const val JOB_ID = 5
        private val METADATA_COLUMNS = arrayOf(
                NGMediaStore.Media.TYPE,
                NGMediaStore.Media.MIME_TYPE,
                NGMediaStore.Media.AUDIO_CODEC,
                NGMediaStore.Media.TITLE,
                NGMediaStore.Media.ARTIST_NAME,
                NGMediaStore.Media.COMPOSER_NAME,
                NGMediaStore.Media.ALBUM_NAME,
                NGMediaStore.Media.ALBUM_ARTIST_NAME,
                NGMediaStore.Media.GENRE_NAME,
                NGMediaStore.Media.TRACK_NUMBER,
                NGMediaStore.Media.DURATION,
                NGMediaStore.Media.YEAR,
                NGMediaStore.Media.USER_RATING
        )

        /**
         * These indices must follow the order of METADATA_COLUMNS. Reordering either list without
         * the other reads the wrong columns.
         */
        private const val COLUMN_TYPE = 0
        private const val COLUMN_MIME_TYPE = 1
        private const val COLUMN_AUDIO_CODEC = 2
        private const val COLUMN_TITLE = 3
        private const val COLUMN_ARTIST_NAME = 4
        private const val COLUMN_COMPOSER_NAME = 5
        private const val COLUMN_ALBUM_NAME = 6
        private const val COLUMN_ALBUM_ARTIST_NAME = 7
        private const val COLUMN_GENRE_NAME = 8
        private const val COLUMN_TRACK_NUMBER = 9
        private const val COLUMN_DURATION = 10
        private const val COLUMN_YEAR = 11
        private const val COLUMN_USER_RATING = 12
    }
}
