package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.util.Pair
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import java.io.File

class MediaLibraryService : Service(), Handler.Callback {

    /**
     * Lets callers in the same process reach the service object directly through the binder.
     */
    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    val audioExtensions = lazy { createAudioExtensions() }
    val allMediaExtensions = lazy { createAlMediaExtensions() }
    val  playlistExtensions = lazy { createPlaylistExtensions() }

    lateinit var wakeLock: PowerManager.WakeLock

    lateinit var handlerThread: HandlerThread
    lateinit var handler: Handler

    val binderService: Lazy<BaseAndroApp.DelegatingBinderService> = lazy {
        (application as BaseAndroApp).mDelegatingBinderService
    }

    class ScanCompletedEvent

    class PlaylistUpdate(val id: Long) : KParcelable {
        private constructor(p: Parcel) : this(p.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<PlaylistUpdate> {
                override fun newArray(size: Int) = arrayOfNulls<PlaylistUpdate>(size)
                override fun createFromParcel(source: Parcel) = PlaylistUpdate(source)
            }
        }
    }

    class MediaUpdate(val id: Long, val cv: ContentValues) : KParcelable {
        /**
         * Fields are read in the order writeToParcel writes them. The constructor only accepts a
         * non-null cv, so the non-null read holds for parcels written by this class.
         */
        private constructor(p: Parcel) : this(p.readLong(), p.readNullableParcelable(ContentValues.CREATOR)!!)

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
            out.writeNullableParcelable(cv, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<MediaUpdate> {
                override fun newArray(size: Int) = arrayOfNulls<MediaUpdate>(size)
                override fun createFromParcel(source: Parcel) = MediaUpdate(source)
            }
        }
    }

    class SourceImportInfo(val sourceId: Long,
                                   val sourceType: NGMediaStore.SourceType,
                                   val existingSignatures: List<String>,
                                   val existingRemoteIds: List<String>,
                )

    class ItemInfo {
        var folderPath: String? = null
            private set
        var remoteId: String? = null
            private set
        var metadata: MediaMetadataCompat? = null
        var mimeType: String? = null
        var size: Long = 0
        var fileName: String? = null
            private set
        var uri: Pair<Uri, Any?>? = null
        var data: ByteArray? = null
        var isFolder = false

        constructor(uri: Pair<Uri, Any?>?, fileName: String?, size: Long, mimeType: String?,
                    metadata: MediaMetadataCompat?, remoteId: String, folderPath: String?) {
            this.uri = uri
            this.fileName = fileName
            this.size = size
            this.mimeType = mimeType
            this.metadata = metadata
            this.remoteId = remoteId
            this.folderPath = folderPath
        }

        /**
         * Built from a file, the item has a null remoteId, folderPath and metadata. Its size is 0
         * if the file does not exist.
         */
        constructor(file: File) {
            uri = Pair(Uri.fromFile(file), null)
            fileName = file.name
            size = file.length()
        }
    }

    companion object {
        fun importPlaylists(context: Context, firstImport: Boolean) {
            if (SettingsUtils.isLocalMediaImport(context)) {
                // This blocks the calling thread for a second, so it must not run on the main
                // thread.
                SystemClock.sleep(1000)
                val localizedCollectionMap = getCollectionNameMap(context)
                if (localizedCollectionMap != null) {
                    // The favorites name is passed only on the first import; later imports pass
                    // null.
                    val favoritesName = if (firstImport) {
                        arrayListOf(NGMediaProviderUtil.getFavoritesPlaylistName(context))
                    } else {
                        null
                    }
                    val playlistsMap: HashMap<String, ArrayList<String>>? =
                        NGMediaProviderUtil.getDevicePlaylists(context, favoritesName)
                    if (playlistsMap != null) {
                        val autoImport = SettingsUtils.isPlaylistAutoImport(context)
                        // With auto-import off, playlists whose names already exist are dropped
                        // here and never touched. Only names not yet in the library get created.
                        if (!autoImport) {
                            // remove entries that we already have if we don't want to update;
                            // otherwise, we will update the existing playlist
                            for (name in localizedCollectionMap.values) {
                                playlistsMap.remove(name)
                            }
                        }
                        // Nothing is written when every device playlist was filtered out.
                        if (playlistsMap.size != 0) {
                            val resolver: ContentResolver = context.contentResolver
                            for (name in playlistsMap.keys) {
                                var collectionId = -1L
                                var membersUri: Uri? = null
                                var playlistUri: Uri? = null
                                if (autoImport) {
                                    // if we have auto import on, check if playlist already exists
                                    for (id in localizedCollectionMap.keys) {
                                        // Matching is by exact name, and the first collection
                                        // found wins. If two collections share a name, only that
                                        // one is updated.
                                        if (name == localizedCollectionMap[id]) {
                                            collectionId = id
                                            membersUri = NGMediaStore.Collection.Members.buildMembersUri(collectionId)
                                            playlistUri = NGMediaStore.Collection.buildCollectionUri(collectionId)
                                            break
                                        }
                                    }
                                }
                                val modified = System.currentTimeMillis()
                                val cv = ContentValues()
                                cv.put("DateModified", modified)
                                val ops = ArrayList<ContentProviderOperation>()
                                // A new playlist row is inserted directly, outside the batch. If
                                // the member batch later fails, the playlist remains with no
                                // members.
                                if (playlistUri == null) { // insert new playlist
                                    cv.put("Name", name)
                                    cv.put("SortName", name)
                                    cv.put("Type", NGMediaStore.CollectionType.Normal.value)
                                    cv.put("DateAdded", modified)
                                    val playlistsInsertUri = resolver.insert(
                                        NGMediaStore.Collection.CONTENT_URI,
                                        cv
                                    )
                                    if (playlistsInsertUri == null) {
                                        Log.e(
                                            TAG,
                                            "error inserting playlist: $name"
                                        )
                                        continue
                                    }
                                    Log.info(
                                        TAG,
                                        "created new playlist: $name"
                                    )
                                    // Takes the new row id from the second path segment of the
                                    // returned URI, so the insert URI must have the form
                                    // authority/collection/<id>; for example, a path of
                                    // "collection/42" gives 42.
                                    collectionId = java.lang.Long.parseLong(
                                        playlistsInsertUri.getPathSegments()[1]
                                    )
                                    membersUri = NGMediaStore.Collection.Members.buildMembersUri(collectionId)
                                } else { // update existing playlist
                                    Log.info(
                                        TAG,
                                        "updating datetime on existing playlist: $name"
                                    )
                                    // An existing playlist is rebuilt rather than merged. All its
                                    // members are deleted first, and the inserts added below then
                                    // recreate them, so the delete has to come before the inserts
                                    // in this list.
                                    ops.add(
                                        ContentProviderOperation.newDelete(membersUri!!)
                                            .build()
                                    )
                                    ops.add(
                                        ContentProviderOperation.newUpdate(playlistUri)
                                            .withValues(cv).build()
                                    )
                                }
                                val signatures: List<String?>? = playlistsMap[name]
                                // PlayOrder is zero-based and follows the device list order. For
                                // example, three signatures get 0, 1 and 2.
                                var order = 0
                                for (signature in signatures!!) {
                                    val mediaValues = ContentValues()
                                    mediaValues.put("Signature", signature)
                                    mediaValues.put("PlayOrder", order)
                                    ops.add(
                                        ContentProviderOperation.newInsert(membersUri!!)
                                            .withValues(mediaValues).build()
                                    )
                                    ++order
                                }
                                // The list is empty only for a new playlist with no signatures. An
                                // existing playlist always has at least the delete and the update.
                                if (ops.size > 0) {
                                    try {
                                        resolver.applyBatch(NGMediaStore.AUTHORITY, ops)!!
                                    } catch (ex: java.lang.Exception) {
                                        Log.error(
                                            TAG,
                                            "error importing playlist: $name", ex
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }



        fun insertMedia(context: Context, cvs: ArrayList<ContentValues>): Int {
            val resolver: ContentResolver = context.contentResolver
            val rowsInserted: Int = resolver.bulkInsert(
                NGMediaStore.Media.CONTENT_URI,
                cvs.toTypedArray()
            )
            // A short count is only logged. The actual count is returned, and artwork work starts
            // even when no row was inserted.
            if (rowsInserted != cvs.size) {
                Log.e(
                    TAG,
                    "unexpected rowsInserted=$rowsInserted"
                )
            }
            ArtworkService.start(context)
            return rowsInserted
        }

        fun isServiceRunning(): Boolean {
            return instance != null
        }

        fun getLocalPath(context: Context, mediaId: Long): String? {
            val resolver: ContentResolver = context.contentResolver
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    NGMediaStore.Media.CONTENT_URI,
                    arrayOf("LocalPath"),
                    "_id=?",
                    arrayOf(mediaId.toString()),
                    null
                )
                // Only the first matching row is read. No row, a null cursor or a query error all
                // give null.
                return if (cursor != null && cursor.moveToNext()) {
                    cursor.getString(0)
                } else null
            } catch (ex: java.lang.Exception) {
                Log.error(
                    TAG,
                    "error looking up local media path", ex
                )
            } finally {
                MiscUtils.closeQuietly(cursor)
            }
            return null
        }

        fun findMediaIdByLocalPath(context: Context, localPath: String): Long {
            val resolver: ContentResolver = context.contentResolver
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    NGMediaStore.Media.CONTENT_URI, arrayOf("_id"),
                    "LocalPath LIKE ?", arrayOf(
                        if (!localPath.contains("/")) "%/$localPath" else localPath
                    ), null, null
                )
                // Returns -1 when nothing matches. Unlike getLocalPath, query exceptions are not
                // caught here.
                return if (cursor != null && cursor.moveToNext()) {
                    cursor.getLong(0)
                } else -1
            } finally {
                MiscUtils.closeQuietly(cursor)
            }
        }
    }
}
