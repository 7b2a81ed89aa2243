package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Pair
import com.valreVel.models.Playlist
import com.valreVel.models.PlaylistItem
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.sync.SyncService
import com.valreVel.util.ContentUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PathUtils
import com.valreVel.util.PrefUtils
import java.io.File
import java.util.Locale
import java.util.UUID

class MediaLibraryService : Service(), Handler.Callback {
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread
    private var database: SQLiteDatabase? = null

    private val audioExtensions by lazy { createAudioExtensions() }
    private val allMediaExtensions by lazy { createAllMediaExtensions() }
    private val playlistExtensions by lazy { createPlaylistExtensions() }


    // With no update, runs a full scan of the AirSync database into the library;
    // otherwise pushes the given media or playlist update into the AirSync database.
    fun scanAirSyncDatabase(context: Context, update: Any?) {
        val cr = context.contentResolver
        // This runs before the existence check, so it can create or place the AirSync database
        // file that the check then finds.
        prepareAirSyncDatabase(context)
        val dir = FileUtils.getValreVelDir(context)
        val dbFile = File(dir, "valreVel/MediaDatabase.sqlite3")
        // With no AirSync database file there is nothing to scan or update, and no sync is
        // requested.
        if (!dbFile.exists()) {
            Log.debug(TAG, "scanAirSyncDatabase: no db at " + dbFile.path)
            return
        }
        val db: SQLiteDatabase
        try {
            // The database is opened read-write because both branches write to it. A full scan
            // deletes and relocates rows, and an update writes to it directly.
            db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            Log.exception(TAG, "scanAirSyncDatabase: error opening " + dbFile.path, e)
            return
        }
        Log.debug(TAG, "scanAirSyncDatabase: " + dbFile.path)
        if (update == null) {
            // full scan
            try {
                val newPaths = HashMap<Long, String>()
                val mediaToScan = ArrayList<String>()
                val mediaToDelete = ArrayList<Long>()

                var cc: Cursor? = null
                try {
                    cc = db.query("Media", arrayOf("_id", "Type", "Location"), null, null, null, null, null)
                    if (cc != null) {
                        if (cc.count == 0) {
                            Log.debug(TAG, "scanAirSyncDatabase: no media in db")
                            // This return still passes through the outer finally, so the database
                            // is closed and the change is notified. No ratings or playlists are
                            // imported in this case.
                            return
                        }
                        val storageRoots = FileUtils.getStorageRoots(context)
                        while (cc.moveToNext()) {
                            val mediaId = cc.getLong(0)
                            val type = cc.getInt(1)
                            val path = cc.getString(2)

                            // check if its absolute or not
                            if (path.startsWith("/")) {
                                val match = PathUtils.findExistingPathWithFallback(path, storageRoots)
                                if(match != null) {
                                    newPaths[mediaId] = match
                                    // Only rows with Type 2 are queued for import into the
                                    // library. Other types are only checked to see whether the
                                    // file exists.
                                    if (type == 2) {
                                        mediaToScan.add(match)
                                    }
                                    continue
                                }
                            } else {
                                // Relative paths are resolved against the valreVel directory. A
                                // path found this way is not written back to Location.
                                val newPath = dir.path + "/" + path
                                if (PathUtils.isReadableFile(newPath)) {
                                    if (type == 2) {
                                        mediaToScan.add(newPath)
                                    }
                                    continue
                                }
                                // This second try only applies when the stored path starts with
                                // the app files prefix. The prefix is dropped and the rest is
                                // resolved against the current directory.
                                if (path.startsWith(APP_FILES_PATH)) {
                                    // retry with the app files prefix replaced by the new dir
                                    val path2 = dir.path+"/"+path.substring(APP_FILES_PATH.length)
                                    if (PathUtils.isReadableFile(path2)) {
                                        if (type == 2) {
                                            mediaToScan.add(path2)
                                        }
                                        continue
                                    }
                                }
                            }
                            // Every row that reaches here has no readable file, including absolute
                            // paths with no fallback match, and is deleted as an orphan.
                            Log.debug(TAG, "scanAirSyncDatabase: could not find $path")
                            mediaToDelete.add(mediaId)
                        }
                        if (mediaToDelete.size > 0) {
                            // When buildIdSelection returns null, nothing is deleted.
                            val idWhere = ContentUtils.buildIdSelection(mediaToDelete)
                            if (idWhere != null) {
                                val deleted = db.delete("Media", idWhere, null)
                                Log.debug(TAG, "scanAirSyncDatabase: deleted $deleted orphan items")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "scanAirSyncDatabase: error querying media", e)
                } finally {
                    MiscUtils.closeQuietly(cc)
                }
                // Locations are rewritten after the Media cursor is closed. All rewrites share one
                // transaction, so an exception rolls back every one of them.
                if (newPaths.size > 0) {
                    try {
                        db.beginTransaction()
                        try {
                            for (entry: Map.Entry<Long, String> in newPaths.entries) {
                                val mediaId = entry.key
                                val path = entry.value
                                val values = ContentValues(1)
                                values.put("Location", path)
                                // A row that does not update exactly once is only logged, and the
                                // rest of the transaction still commits.
                                if (db.update("Media", values, "_id=?", arrayOf(mediaId.toString())) != 1) {
                                    Log.error(TAG, "scanAirSyncDatabase: error updating newPath for mediaId=$mediaId")
                                }
                            }
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "scanAirSyncDatabase: error updating newPaths", e)
                    }
                }
                if (mediaToScan.size > 0) {
                    importLocalPaths(context, mediaToScan)
                }
                val lastModified = PrefUtils.getCachedLong(context, PREF_AIRSYNC_LAST_MODIFIED, 0L)
                // A zero mark means no earlier sync has stored one. Library ratings and play
                // counts are then copied into the AirSync database before anything is read back.
                if (lastModified == 0L) {
                    // first sync, run import
                    var c3: Cursor? = null
                    try {
                        c3 = cr.query(
                            NGMediaStore.Media.CONTENT_URI,
                            arrayOf("LocalPath", "UserRating", "PlayCount"),
                            "Type=? AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)",
                            arrayOf(NGMediaStore.MediaType.Audio.value.toString()),
                            null)
                        if (c3 != null && c3.count > 0) {
                            val now = NGMediaProviderUtil.formatDate(System.currentTimeMillis())
                            db.beginTransaction()
                            try {
                                while (c3.moveToNext()) {
                                    val path = c3.getString(0)
                                    val rating = c3.getInt(1)
                                    val playCount = c3.getInt(2)
                                    // The query allows either column to be NULL. A NULL column
                                    // reads back here as 0, and rows where both values are 0 carry
                                    // nothing to copy.
                                    if (rating == 0 && playCount == 0) {
                                        continue
                                    }
                                    val mediaId = findMediaIdByLocalPath(db, path)
                                    if (mediaId == -1L) {
                                        continue
                                    }
                                    val values = ContentValues()
                                    // The library rating is scaled by 20 for AirSync, so 4 becomes
                                    // 80. Zero values are left out so existing AirSync values
                                    // stay.
                                    if (rating > 0) values.put("Rating", rating*20)
                                    if (playCount > 0) values.put("PlayCount", playCount)
                                    // Stamping now makes these rows the newest in the table, so
                                    // MAX(ModificationDate) below picks up this import.
                                    values.put("ModificationDate", now)
                                    db.update("Media", values, "_id=?", arrayOf(mediaId.toString()))
                                }
                                db.setTransactionSuccessful()
                            } finally {
                                db.endTransaction()
                            }
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "scanAirSyncDatabase: error querying media", e)
                    } finally {
                        MiscUtils.closeQuietly(c3)
                    }
                }
                // If the query fails or returns no date, newModified stays 0. Nothing is then
                // imported and the stored mark is unchanged.
                var newModified: Long = 0
                var c2: Cursor? = null
                try {
                    c2 = db.rawQuery("SELECT MAX(ModificationDate) FROM Media", null)
                    if (c2 != null && c2.moveToNext()) {
                        val dateStr = c2.getString(0)
                        newModified = NGMediaProviderUtil.parseDate(dateStr)
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "error getting max modDate", e)
                } finally {
                    MiscUtils.closeQuietly(c2)
                }
                // AirSync metadata is read back only when its newest change is later than the
                // stored mark. After the first sync, only rows changed since then are considered.
                if (newModified > lastModified) {
                    val metaData = HashMap<String, Pair<Int, Int>>()
                    var whereClause = "Type=2 AND (Rating>0 OR PlayCount>0)"
                    if (lastModified != 0L) whereClause += String.format(Locale.US, " AND (ModificationDate > %d)", lastModified)
                    var c: Cursor? = null
                    try {
                        c = db.query("Media", arrayOf("Location", "Rating", "PlayCount"), whereClause, null, null, null, null)
                        if (c != null) {
                            if (c.count == 0) {
                                Log.debug(TAG, "scanAirSyncDatabase: no media with ratings or playCounts")
                            }
                            while (c.moveToNext()) {
                                var rating = if (c.isNull(1)) 0 else c.getInt(1)
                                val playCount = if (c.isNull(2)) 0 else c.getInt(2)
                                // Ratings below 20 do not reach one step on the library scale, so
                                // they count as unrated. Then 87 / 20 gives 4, and 19 gives 0.
                                if (rating < 20) rating = 0
                                if (rating == 0 && playCount == 0) {
                                    continue
                                }
                                // Rows are keyed by Location, so if two rows share a path, the
                                // last one read wins.
                                metaData[c.getString(0)] = Pair(rating / 20, playCount)
                            }
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "scanAirSyncDatabase: error querying media user metadata", e)
                    } finally {
                        MiscUtils.closeQuietly(c)
                    }
                    if (metaData.size > 0) {
                        val ops = ArrayList<ContentProviderOperation>()
                        for (key in metaData.keys) {
                            val mediaId = findMediaIdStatic(context, key)
                            if (mediaId == -1L) {
                                Log.debug(TAG, "error looking up mediaId: $key")
                                continue
                            }
                            val meta = metaData[key]!!
                            val values = ContentValues(1)
                            // Zero values are left out of the update, so a track with plays but no
                            // rating keeps its existing library rating.
                            if (meta.first == null || meta.first!! != 0) values.put("UserRating", meta.first)
                            if (meta.second == null || meta.second!! != 0) values.put("PlayCount", meta.second)
                            ops.add(
                                ContentProviderOperation.newUpdate(NGMediaStore.Media.buildMediaUri(mediaId))
                                    .withValues(values)
                                    .build()
                            )
                        }
                        try {
                            // All library updates go to the provider in one batch. A failure is
                            // logged, and the mark below is still advanced.
                            cr.applyBatch(NGMediaStore.AUTHORITY, ops)
                        } catch (e: Exception) {
                            Log.exception(TAG, "error applying metadata from old database", e)
                        }
                    }
                    PrefUtils.setLongPref(context, PREF_AIRSYNC_LAST_MODIFIED, newModified)
                }
                var cursor: Cursor? = null
                try {
                    // MediaCollectionType 0 marks playlists, the same value written when a
                    // collection is inserted below.
                    cursor = db.query("MediaCollections", arrayOf("_id", "Name", "ModificationDate"), "MediaCollectionType=0", null, null, null, null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val collectionId = cursor.getLong(0)
                            val name = cursor.getString(1)
                            val modifiedDate = NGMediaProviderUtil.parseDate(cursor.getString(2))
                            // look up an existing playlist by name
                            val arr = NGMediaProviderUtil.findPlaylistsByName(context, name)
                            val playlistId: Long
                            val playlist: Playlist
                            // The first library playlist with the same name is used. It is rebuilt
                            // only when the AirSync collection is strictly newer.
                            if (arr != null && arr.size > 0) {
                                val p = arr[0]
                                playlistId = (p.first as Number).toLong()
                                playlist = p.second as Playlist
                                if (playlist.dateModified >= modifiedDate) {
                                    // already up to date
                                    continue
                                }
                                // Taking over the AirSync date makes the next scan see equal dates
                                // and skip this playlist.
                                playlist.dateModified = modifiedDate
                            } else {
                                playlistId = -1
                                playlist = Playlist()
                                playlist.dateModified = modifiedDate
                                playlist.dateCreated = modifiedDate
                                playlist.name = name
                            }
                            // collection members
                            val queryBuilder = SQLiteQueryBuilder()
                            // The two tables are joined through the where clause. appendWhere
                            // concatenates text, which is why the second part starts with " AND ".
                            queryBuilder.tables = "MediaCollection_Media, Media"
                            queryBuilder.appendWhere("MediaCollectionId=$collectionId")
                            queryBuilder.appendWhere(" AND Media._id = MediaCollection_Media.MediaId")
                            val items = ArrayList<PlaylistItem>()
                            var c2: Cursor? = null
                            try {
                                c2 = queryBuilder.query(db, arrayOf("Location"), null, null, null, null, "PlayOrder ASC", null)
                                if (c2 != null) {
                                    while (c2.moveToNext()) {
                                        val path = c2.getString(0)
                                        items.add(PlaylistItem(null, path))
                                    }
                                }
                            } catch (e: Exception) {
                                Log.exception(TAG, "scanAirSyncDatabase: error querying items", e)
                            } finally {
                                MiscUtils.closeQuietly(c2)
                            }

                            // The item list is replaced as a whole, in PlayOrder order, and does
                            // not merge with existing items.
                            playlist.items = items

                            if (playlistId == -1L) {
                                NGMediaProviderUtil.insertPlaylist(context, null, playlist)
                            } else {
                                NGMediaProviderUtil.updatePlaylist(context, null, playlistId, playlist)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "scanAirSyncDatabase: error querying collections", e)
                } finally {
                    MiscUtils.closeQuietly(cursor)
                }
            } finally {
                // This runs on every exit from the full scan, including the early returns, so the
                // database is always closed and the change notified.
                MiscUtils.closeDatabase(db)
                NGMediaProviderUtil.notifyFileChanged(context, dbFile)
            }
        } else {
            var success = false
            // update/insert
            try {
                if (update is MediaUpdate) {
                    // A library media id is turned into an AirSync id through its local path. If
                    // either lookup fails, nothing is written.
                    val path = getLocalPathStatic(context, update.mediaId)
                    if (path != null) {
                        val mediaId = findMediaIdByLocalPath(db, path)
                        if (mediaId != -1L) {
                            val keys = StringBuilder()
                            val now = System.currentTimeMillis()
                            val nowDate = NGMediaProviderUtil.formatDate(now)
                            // The caller's values are copied, so renaming and adding keys below
                            // does not change update.values.
                            val v = ContentValues(update.values)
                            // The log text is built before UserRating is renamed, so it shows the
                            // caller's keys and values.
                            for (key in v.keySet()) keys.append(key + "=" + (v[key]?.toString() ?: "null") + " ")
                            if (v.containsKey("UserRating")) {
                                val userRating = v.getAsInteger("UserRating")
                                v.remove("UserRating")
                                // The rating is scaled into AirSync's range, for example
                                // UserRating 3 is stored as Rating 60.
                                v.put("Rating", userRating*20)
                            }
                            v.put("ModificationDate", nowDate)
                            if (db.update("Media", v, "_id=?", arrayOf(mediaId.toString())) != 1) {
                                Log.error(TAG, "scanAirSyncDatabase: error updating track metadata in AirSync db")
                            } else {
                                Log.debug(TAG, "scanAirSyncDatabase: updated media item with $keys")
                                // The mark is set to the same instant as this row's
                                // ModificationDate. A later full scan therefore does not treat
                                // this write as a newer AirSync change.
                                PrefUtils.setLongPref(context, PREF_AIRSYNC_LAST_MODIFIED, now)
                                success = true
                            }
                        } else {
                            Log.debug(TAG, "scanAirSyncDatabase: media item not found in AirSync db, path=$path")
                        }
                    }
                } else if (update is PlaylistUpdate) {
                    val playlist = NGMediaProviderUtil.getPlaylist(context, update.playlistId)
                    if (playlist != null && playlist.second!!.items != null) {
                        val p = playlist.second as Playlist
                        // look up mediaIds
                        val mediaIds = ArrayList<Long>()
                        for (item in p.items) {
                            var c0: Cursor? = null
                            try {
                                // Items are matched by Location ending in "/" plus the item path,
                                // and the first match wins. Items with no match are dropped from
                                // the member list.
                                c0 = db.query("Media", arrayOf("_id"), "Location LIKE ?", arrayOf("%/" + item.path), null, null, null)
                                if (c0 != null && c0.moveToNext()) {
                                    mediaIds.add(c0.getLong(0))
                                }
                            } catch (e: Exception) {
                                Log.exception(TAG, "scanAirSyncDatabase: error looking up mediaId", e)
                            } finally {
                                MiscUtils.closeQuietly(c0)
                            }
                        }
                        // If no member is found in AirSync, the collection is left as it is.
                        if (mediaIds.size > 0) {
                            var collectionId = -1L
                            var c0: Cursor? = null
                            try {
                                // The collection is matched by name. With no match it is created
                                // below.
                                c0 = db.query("MediaCollections", arrayOf("_id"), "Name=?", arrayOf(p.name), null,null,null)
                                if (c0 != null && c0.moveToNext()) {
                                    collectionId = c0.getLong(0)
                                }
                            } catch (e: Exception) {
                                Log.exception(TAG, "scanAirSyncDatabase: error looking up collectionId", e)
                            } finally {
                                MiscUtils.closeQuietly(c0)
                            }

                            // Deleting the old members and inserting the new ones share one
                            // transaction, so AirSync never sees a half-written collection.
                            db.beginTransaction()
                            try {
                                val newRecord = collectionId == -1L
                                if (newRecord) {
                                    // insert
                                    val values = ContentValues()
                                    values.put("Signature", UUID.randomUUID().toString())
                                    // The Location is derived from the name, so "Road Trip"
                                    // becomes "music/Road Trip.m3u".
                                    values.put("Location", "music/"+p.name+".m3u")
                                    values.put("Name", p.name)
                                    values.put("ModificationDate", NGMediaProviderUtil.formatDate(p.dateModified))
                                    values.put("ImportDate", NGMediaProviderUtil.formatDate(System.currentTimeMillis()))
                                    values.put("MediaCollectionType", 0) // playlist
                                    collectionId = db.insert("MediaCollections", null, values)
                                } else {
                                    // remove existing members
                                    db.delete("MediaCollection_Media", "MediaCollectionId=?", arrayOf(collectionId.toString()) )
                                }
                                // insert new members
                                val v = ContentValues(3)
                                v.put("MediaCollectionId", collectionId)
                                var order = 0
                                for (mediaId in mediaIds) {
                                    v.put("MediaId", mediaId)
                                    // PlayOrder starts at 0 and follows the library item order.
                                    // This is the order the full scan reads back.
                                    v.put("PlayOrder", order)
                                    db.insert("MediaCollection_Media", null, v)
                                    order++
                                }
                                // A new record already got its ModificationDate in the insert.
                                if (!newRecord) {
                                    val values = ContentValues(1)
                                    values.put("ModificationDate", NGMediaProviderUtil.formatDate(p.dateModified))
                                    db.update("MediaCollections", values, "_id=?", arrayOf(collectionId.toString()))
                                }
                                db.setTransactionSuccessful()
                                success = true
                                Log.debug(TAG, "updated AirSync playlist with latest members")
                            } finally {
                                db.endTransaction()
                            }
                        } else {
                            Log.debug(TAG, "unable to find playlist media in AirSync db")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.exception(TAG, "scanAirSyncDatabase: error pushing update to AirSync db", e)
            } finally {
                MiscUtils.closeDatabase(db)
                NGMediaProviderUtil.notifyFileChanged(context, dbFile)
            }
            // A sync is requested only after a committed write, and only once the database is
            // closed. Other kinds of update object change nothing.
            if (success) {
                SyncService.requestSync()
            }
        }
    }
}
