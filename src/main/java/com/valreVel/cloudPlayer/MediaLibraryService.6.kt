package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.ServiceConnection
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.text.TextUtils
import com.valreVel.db.MediaDatabase
import com.valreVel.helpers.WebserviceHelper
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PathUtils
import com.valreVel.util.PrefUtils
import com.google.android.gms.tasks.Task
import java.io.File

class MediaLibraryService : Service(), Handler.Callback {
    companion object {
        /** Uploading cloud metadata completed */
        @JvmStatic
        fun onMetadataUploaded(context: Context, flags: Int, task: Task<*>) {
            // Flags are stored under logTag only on success, so a failed upload leaves the
            // previously stored value in place.
            if (task.isSuccessful) {
                PrefUtils.setIntPref(context, logTag, flags)
            } else {
                Log.e(TAG, "error uploading cloud metadata", task.exception)
            }
        }

        /** Updates the collection's DateModified and starts artwork processing after an import. */
        private fun markCollectionModified(context: Context, count: Int) {
            // A zero count skips both the DateModified update and the artwork pass, so an import
            // that added nothing starts no ArtworkService.
            if (count > 0) {
                // update DateModified value
                val cvs = ContentValues()
                cvs.put("DateModified", System.currentTimeMillis())
                val uri: Uri = NGMediaStore.Collection.buildCollectionUri(-2L)
                context.contentResolver.update(uri, cvs, null, null)

                ArtworkService.start(context)
            }
        }

        val BATCH_SIZE : Int get() = TODO()
        val TAG : String get() = TODO()
        val NOTIFICATION_ID : Int get() = TODO()
        val ACTION_IMPORT : String get() = TODO()
        val ACTION_IMPORT_PROGRESS : String get() = TODO()
        val ACTION_IMPORT_DONE : String get() = TODO()
        val ACTION_CANCEL : String get() = TODO()
        val ACTION_SCAN_URI : String get() = TODO()
        val EXTRA_FLAGS2 : String get() = TODO()
        val EXTRA_PLAYLIST_ID : String get() = TODO()
        val FLAG_AUTO_IMPORT : Int get() = TODO()
        val FLAG_CLOUD : Int get() = TODO()
        val FLAG_RESET : Int get() = TODO()
        val batchSize : Int get() = TODO()
        val COLUMN_ALBUM_NAME : Int get() = TODO()
    }

    private var wakeLock: PowerManager.WakeLock? = null

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    private var database: SQLiteDatabase? = null

    val audioExtensions: List<String> by lazy {
        createAudioExtensions()
    }
    val allMediaExtensions: List<String> by lazy {
        createAllMediaExtensions()
    }
    val playlistExtensions: List<String> by lazy {
        createPlaylistExtensions()
    }

    private lateinit var lazyServiceConnection: Lazy<ServiceConnection>

    /** Import local audio files and conditionally save them to the media database. */
    private fun importLocalFiles(
        context: Context,
        filePaths: List<String>,
        audioSourceId: Long
    ): Int {
        if (filePaths.isEmpty()) {
            return 0
        }

        // This is a substring check, so the offline folder is matched wherever it occurs in a
        // path.
        val offlineMusicPrefix = "/" + context.packageName + "/files/offline/"

        val db = MediaDatabase.getInstance(context)
        val existingSignatures = db.getMediaDao().getMediaByType(NGMediaStore.MediaType.Audio.value)
        val scannedSignatures = ArrayList<String>()

        val audioCvs = ArrayList<ContentValues>()
        var totalImported = 0
        val numFiles = filePaths.size
        for ((fileIndex, filePath) in filePaths.withIndex()) {
            try {
                // Skip files in the app's offline folder
                if (filePath.contains(offlineMusicPrefix)) {
                    Log.d(TAG, "skipping offline folder: $filePath")
                    continue
                }

                val file = File(filePath)
                val relativePath = PathUtils.getRelativeExternalPath(context, file.parent)

                // Check for banned folders
                if (!TextUtils.isEmpty(relativePath) && NGMediaProviderUtil.isBannedFolder(context, relativePath)) {
                    Log.d(TAG, "skipping banned folder: " + file.path)
                    continue
                }

                val info = ItemInfo(file)
                // Files for which createContentValues returns null are skipped without a log
                // entry.
                val cvs = createContentValues(context, info) ?: continue
                val signature = cvs.getAsString("Signature")
                // scannedSignatures catches duplicates within this run, while existingSignatures
                // only holds rows present before it started.
                if (existingSignatures.contains(signature) || scannedSignatures.contains(signature)) {
                    val mediaInfo = db.getMediaDao().getMediaInfoBySignature(signature!!)
                    // check if DB entry is an orphaned entry (missing local copy)
                    if (mediaInfo != null && mediaInfo.localPath != null && !PathUtils.isReadableFile(mediaInfo.localPath)) {
                        // An existing row whose stored localPath is no longer readable is
                        // repointed to this file instead of getting a second row.
                        updateLocalPath(context, mediaInfo.id, filePath, relativePath)
                        Log.d(TAG, "updated localPath on orphaned entry: signature=$signature, path=$filePath")
                    } else {
                        Log.d(TAG, "skipping local duplicate: signature=$signature, path=$filePath")
                    }
                    continue
                }
                scannedSignatures.add(signature)
                info.data?.let { ArtworkUtils.saveEmbeddedPicture(context, signature!!, it) }
                cvs.put("SourceId", audioSourceId)
                cvs.put("LocalPath", filePath)
                if (relativePath != null) {
                    cvs.put("FolderPath", relativePath)
                }
                audioCvs.add(cvs)

                // fileIndex is zero-based, so progress is reported as 1..numFiles, and only for
                // files added to the batch.
                showImportProgress(context, NGMediaStore.SourceType.Local, fileIndex + 1, numFiles, info.fileName)
            } catch (e: InterruptedException) {
                Log.e(TAG, "interrupted importing audio file: $filePath")
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                Log.e(TAG, "error importing audio file: $filePath", e)
                continue
            }

            // The flush happens once the list exceeds batchSize, so each mid-loop insert holds
            // batchSize + 1 rows (e.g. 101 when batchSize is 100).
            if (audioCvs.size > batchSize) {
                totalImported += insertMedia(context, audioCvs)
                audioCvs.clear()
            }
        }

        // Save any unsaved changes
        if (audioCvs.isNotEmpty()) {
            // Inserts the final partial batch, including after an interrupt.
            totalImported += insertMedia(context, audioCvs)
        }

        return totalImported
    }

    /** Imports the given local paths that aren't in the library yet. */
    fun importLocalPaths(context: Context, paths: List<String>) {
        // If no source id can be obtained, nothing is imported and the collection is left
        // untouched.
        getOrCreateSourceId(context, NGMediaStore.SourceType.Local, null)?.let { sourceId ->
            // filter any paths that have already been scanned, paths are compared case-insensitively
            val existingPaths = ArrayList<String>()
            val signatures = MediaDatabase.getInstance(context).getMediaDao().getMediaBySource(sourceId)
            for (signature in signatures) {
                existingPaths.add(signature.lowercase())
            }

            val newPaths = ArrayList<String>()
            // Both sides are lowercased, so a path differing only in case from a stored value
            // counts as already scanned.
            for (path in paths) {
                // skip duplicates and unreadable paths
                if (!existingPaths.contains(path.lowercase()) && isFileReadable(File(path))) {
                    newPaths.add(path)
                }
            }

            // importLocalFiles repeats the duplicate check by signature, which catches the same
            // content under a different path.
            val imported = importLocalFiles(context, newPaths, sourceId)
            markCollectionModified(context, imported)
        }
    }

    /** Import m3u playlist from url */
    private fun importPlaylistFromUrl(
        context: Context, filename: String,
        playlistUrl: Uri, headers: Map<String, String>?
    ) {
        val helper = WebserviceHelper(context, playlistUrl.toString())
        if (headers != null) {
            for (name in headers.keys) {
                helper.setHeader(name, headers[name])
            }
        }

        // Headers must be set before the fetch for the request to carry them.
        val result = helper.fetchBase()
        if (result == null || !result.isSuccess) {
            Log.e(TAG, "get $filename error" + (if (result != null) " " + result.statusCode else ""))
            return
        }

        val playlist = NGMediaProviderUtil.parseM3uPlaylist(context, result.text)
        if (playlist == null) {
            Log.e(TAG, "error parsing m3u playlist: $filename")
            return
        }

        // An empty playlist is not saved, so no empty playlist entry is created.
        if (playlist.size == 0) {
            Log.e(TAG, "m3u playlist is empty or tracks not found: $filename")
            return
        }

        NGMediaProviderUtil.savePlaylist(context, filename, playlist, System.currentTimeMillis())
    }

    /** Get mediaId based on local path. */
    fun findMediaIdByLocalPath(db: SQLiteDatabase?, path: String): Long {
        var cursor: Cursor? = null
        try {
            // Search by exact location first
            val downloadMap = arrayOf("_id")
            // A null db throws here and is caught below, so the lookup falls through and ends by
            // returning -1.
            cursor = db!!.query(
                "Media",
                downloadMap, "Location=?",
                arrayOf(path), null, null, null
            )
            // Only the first matching row is used when several share a location.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            // The cursor is closed even on the early return above.
            MiscUtils.closeQuietly(cursor)
        }

        try {
            // Fall back to matching by file name
            val filename = File(path).name
            // Matches any stored Location ending in "/" plus the file name, so a same-named file
            // in another folder can match. SQLite's LIKE also ignores ASCII case.
            cursor = db!!.query(
                "Media",
                arrayOf("_id"),
                "Location LIKE ?",
                arrayOf("%/$filename"), null, null, null
            )
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            MiscUtils.closeQuietly(cursor)
        }
        // -1 means neither the exact lookup nor the file-name lookup found a row.
        return -1
    }
}
