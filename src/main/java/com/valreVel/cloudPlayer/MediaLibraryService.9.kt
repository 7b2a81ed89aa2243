package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat

import androidx.compose.runtime.internal.StabilityInferred

import com.valreVel.db.MediaDatabase
import com.valreVel.db.models.Source
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.ContentUtils
import com.valreVel.util.CryptoUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PathUtils
import com.valreVel.util.StringUtils

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.HashMap
import java.util.Locale
import java.util.UUID

@StabilityInferred(parameters = 0)
class MediaLibraryService : Service(), Handler.Callback {
    // audio file extensions
    private val audioExtensions by lazy { createAudioExtensions() }
    private val allMediaExtensions by lazy { createAllMediaExtensions() }
    private val playlistExtensions by lazy { createPlaylistExtensions() }
    private val lazyServiceConnection by lazy { MediaServiceConnection(this) }
    private lateinit var wakeLock: PowerManager.WakeLock

    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var database: SQLiteDatabase

    companion object {
        private val TAG = this::class.java.declaringClass.simpleName

        private fun getStorageDirectories(context: Context): Array<File> {
            val dirs = arrayListOf<File>()
            val externalFilesDirs = FileUtils.getExternalFilesDirs(context)
            val primaryDir = FileUtils.getPrimaryStorageDir(context)
            val primaryRootDir = primaryDir.path
            for (orgPath in externalFilesDirs) {
                val rootDir = FileUtils.toStorageRoot(context, orgPath)
                // Only volumes other than primary storage get a folder. On the primary volume, any
                // leftover hiddenVolume placeholder is removed and nothing is added.
                val path = if ((primaryRootDir != rootDir.path)
                    && (primaryRootDir != orgPath.path)
                ) {
                    rootDir
                } else {
                    val dir = File(primaryDir, "valreVel/hiddenVolume")
                    if (dir.exists()) {
                        dir.delete()
                    }
                    continue
                }
                // The storage root is tried first, then the app's own files dir. The first parent
                // where a valreVel folder exists or can be created wins, so each volume adds at
                // most one entry.
                for (parent in listOf(path, orgPath)) {
                    val dir = File(parent, "valreVel")
                    if (!dir.exists()) {
                        if (!dir.mkdir()) {
                            continue
                        }
                    }
                    // delete old placeholder folders
                    val oldHiddenDoubleTwsitReference = File(dir, "hiddenVolume")
                    if (oldHiddenDoubleTwsitReference.exists()) {
                        oldHiddenDoubleTwsitReference.delete()
                    }
                    val oldAndroidPlayerReference = File(dir, "androidPlayer")
                    if (oldAndroidPlayerReference.exists()) {
                        oldAndroidPlayerReference.delete()
                    }
                    dirs.add(dir)
                    break
                }
            }
            return dirs.toTypedArray()
        }

        private fun exportPlaylists(context: Context, singleCollectionId: Long) {
            val playlistsDir = NGMediaProviderUtil.getPlaylistExportDir(context)
            var where = "Type=?"
            val whereArgs = arrayListOf(NGMediaStore.CollectionType.Normal.ordinal.toString())
            // -1 exports every normal collection; any other id limits the export to that one
            // collection.
            if (singleCollectionId != -1L) {
                where =
                    "${where} AND _id=?"
                whereArgs.add(singleCollectionId.toString())
            }
            val resolver = context.contentResolver
            var cur = resolver.query(
                NGMediaStore.Collection.COLLECTION_URI, arrayOf(
                    "_id", "Name",
                ), where, whereArgs.toTypedArray(), null
            )

            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        var writer: BufferedWriter? = null
                        val id = cur.getLong(0)
                        val name = cur.getString(1)
                        val cur2 = resolver.query(
                            NGMediaStore.Collection.Members.buildMembersUri(id),
                            arrayOf("MediaInfo.Signature", "LocalPath"),
                            null, null, "PlayOrder"
                        )
                        if (cur2 == null) {
                            Log.e(TAG, "exportPlaylists error getting items for collection ${id}")
                            // A failed member query skips only this collection; the outer loop
                            // carries on.
                            continue
                        }
                        try {
                            val size = cur2.count
                            // An empty playlist writes no file, and any older export of it is left
                            // untouched.
                            if (size != 0) {
                                val exportFile = File(
                                    playlistsDir, FileUtils.sanitizeFileName(name) + ".m3u"
                                )
                                // Collections whose names sanitize to the same file name overwrite
                                // each other, and the last one exported wins.
                                exportFile.exists().let { if (it) exportFile.delete() }
                                writer = BufferedWriter(FileWriter(exportFile))
                                writer.write("#EXTM3U")
                                writer.newLine()
                                writer.write("#name=$name")
                                writer.newLine()
                                while (cur2.moveToNext()) {
                                    val fileSig = cur2.getString(0)
                                    // A member with no local path still gets its #filesig line,
                                    // followed by an empty path line.
                                    val localPath = cur2.getString(1) ?: ""
                                    writer.write("#filesig=$fileSig")
                                    writer.newLine()
                                    writer.write(localPath)
                                    writer.newLine()
                                }
                                Log.i(
                                    TAG,
                                    "exportPlaylists exported ${size} items to: ${exportFile.path}"
                                )
                            }
                        } catch (e: Exception) {
                            Log.e(
                                TAG,
                                "exportPlaylists error processing items for collection ${id}",
                                e
                            )
                        } finally {
                            MiscUtils.closeCursor(cur2)
                            MiscUtils.closeQuietly(writer)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "exportPlaylists error", e)
                } finally {
                    MiscUtils.closeCursor(cur)
                }
            } else {
                Log.e(TAG, "exportPlaylists null cursor")
                return
            }

            Log.i(TAG, "exportPlaylists completed")
        }

        private fun createContentValues(context: Context, info: ItemInfo): ContentValues? {
            var nodata = false
            if (info.metadata == null) {
                nodata = true
                // Returns null when there is no metadata and extraction fails. The nodata flag
                // changes the Flags value below.
                if (!extractItemMetadata(context, info)) {
                    return null
                }
            }

            // Relies on extractItemMetadata having filled info.metadata whenever it returned true.
            val meta = info.metadata!!

            var title = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            var artist = meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            var album = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            var albumArtist = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            var genre = meta.getString(MediaMetadataCompat.METADATA_KEY_GENRE)
            var composer = meta.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
            val trackNo = meta.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            val discNo = meta.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
            val duration = meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            val rating = meta.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
            val year = meta.getLong(MediaMetadataCompat.METADATA_KEY_YEAR)

            val codec: NGMediaStore.AudioCodec =
                if (meta.containsKey("android.media.metadata.CODEC_AUDIO")) {
                    // The stored value is used as an index into AudioCodec.values(); an index
                    // outside the enum throws.
                    NGMediaStore.AudioCodec.values()[meta.getLong("android.media.metadata.CODEC_AUDIO")
                        .toInt()]
                } else {
                    val codecMap = hashMapOf<String, NGMediaStore.AudioCodec>().apply {
                        put("audio/mpeg", NGMediaStore.AudioCodec.Mp3)
                        put("mp3", NGMediaStore.AudioCodec.Mp3)
                        put("audio/aac", NGMediaStore.AudioCodec.Aac)
                        put("audio/mp4", NGMediaStore.AudioCodec.Aac)
                        put("m4a", NGMediaStore.AudioCodec.Aac)
                        put("m4b", NGMediaStore.AudioCodec.Aac)
                        put("audio/wav", NGMediaStore.AudioCodec.Pcm)
                        put("wav", NGMediaStore.AudioCodec.Pcm)
                        put("audio/aiff", NGMediaStore.AudioCodec.Pcm)
                        put("aiff", NGMediaStore.AudioCodec.Pcm)
                        put("aifc", NGMediaStore.AudioCodec.Pcm)
                        put("aif", NGMediaStore.AudioCodec.Pcm)
                        put("audio/ogg", NGMediaStore.AudioCodec.Vorbis)
                        put("ogg", NGMediaStore.AudioCodec.Vorbis)
                        put("opus", NGMediaStore.AudioCodec.Opus)
                        put("audio/flac", NGMediaStore.AudioCodec.Flac)
                        put("flac", NGMediaStore.AudioCodec.Flac)
                        put("audio/x-ms-wma", NGMediaStore.AudioCodec.WmaV2)
                        put("wma", NGMediaStore.AudioCodec.WmaV2)
                    }
                    info.let { info ->
                        info.mimeType?.let { codecMap[it] } ?: run {
                            val extension = info.fileName?.let { fileName ->
                                PathUtils.getFileExtension(fileName)
                            }
                            extension?.let { codecMap[it] }
                        }
                    }
                } ?: NGMediaStore.AudioCodec.Unknown

            // fix up metadata
            if (!title.isNullOrEmpty()) {
                title = dedupeSemicolonName(title)
            }
            if (!artist.isNullOrEmpty()) {
                artist = dedupeSemicolonName(artist)
            }
            if (!album.isNullOrEmpty()) {
                album = dedupeSemicolonName(album)
            }
            if (!albumArtist.isNullOrEmpty()) {
                albumArtist = dedupeSemicolonName(albumArtist)
            }
            if (!genre.isNullOrEmpty()) {
                genre = dedupeSemicolonName(genre)
            }
            if (!composer.isNullOrEmpty()) {
                composer = dedupeSemicolonName(composer)
            }
            if (artist.isNullOrEmpty()) {
                if (!title.isNullOrEmpty()) {
                    // fileName must be non-null when artist is missing, or the !! throws here.
                    Log.i(TAG, "no artist tag found: ${info.fileName!!}")
                } else {
                    Log.i(TAG, "neither title nor artist tag found: ${info.fileName!!}")
                }
            }

            // fix up title
            if (title.isNullOrEmpty()) {
                title = info.fileName!!
                // Cuts at the first dot, not the last: "01.Intro.mp3" becomes "01".
                val idx = title.indexOf('.')
                if (idx != -1) {
                    title = title.substring(0, idx)
                }
            }
            // normalize
            if (!genre.isNullOrEmpty()) {
                genre = NGMediaProviderUtil.normalizeGenre(genre)
            }

            val hashBuilder = StringBuilder()
            // Folder items are stored as Video and keyed by location. The random UUID fallback
            // gives a new signature on every call.
            if (info.isFolder) {
                hashBuilder.append("V|")
                if (info.uri != null) {
                    val docFile = info.uri!!.first
                    hashBuilder.append(docFile.toString())
                } else if (info.fileName != null && info.folderPath != null) {
                    hashBuilder.append(info.folderPath)
                    hashBuilder.append("/")
                    hashBuilder.append(info.fileName)
                } else if (info.remoteId != null) {
                    hashBuilder.append(info.remoteId)
                } else {
                    hashBuilder.append(UUID.randomUUID().toString())
                }
            } else {
                // Audio is keyed by tags, not by path, so two files with the same title, artist,
                // album and track share one signature. Example: title "Song", no artist, album
                // "X", track 3 gives "A|song|<unknown>|x|3". The disc number is not part of the
                // key.
                hashBuilder.append("A|")
                hashBuilder.append(title!!.lowercase(Locale.ROOT))
                hashBuilder.append("|")
                hashBuilder.append(if (artist.isNullOrEmpty()) "<unknown>" else artist.lowercase(Locale.ROOT))
                hashBuilder.append("|")
                hashBuilder.append(if (album.isNullOrEmpty()) "<unknown>" else album.lowercase(Locale.ROOT))
                hashBuilder.append("|")
                hashBuilder.append(trackNo.toString())
            }

            var signature: String?
            try {
                signature = CryptoUtils
                    .hashBytes(hashBuilder.toString().toByteArray(charset("UTF-8")))
            } catch (e: Exception) {
                Log.e(TAG, "encoding error", e)
                return null
            }

            val values = ContentValues()
            values.put("Signature", signature)
            values.put("DateAdded", System.currentTimeMillis())
            info.fileName?.let { values.put("FileName", it) }
            // Size, Duration and Year are left out unless positive, so a zero never overwrites a
            // stored value.
            if (info.size > 0) {
                values.put("Size", info.size)
            }
            values.put("Type",
                if (info.isFolder) NGMediaStore.MediaType.Video.value else NGMediaStore.MediaType.Audio.value)
            values.put("MimeType", info.mimeType)
            values.put("AudioCodec", codec.value)
            values.put("Title", title)
            values.put("SortTitle", StringUtils.toSortKey(title))
            values.put("ArtistName", artist)
            values.put("ComposerName", composer)
            values.put("AlbumName", album)
            values.put("AlbumArtistName", albumArtist)
            values.put("GenreName", genre)
            if (trackNo > 0) {
                values.put(
                    "TrackNumber", trackNo + discNo * 1000
                )
            }
            if (duration > 0) {
                values.put("Duration", duration)
            }
            if (year > 0) {
                values.put("Year", year)
            }
            if (rating != null) {
                // Only 5-star ratings are kept, and starRating is truncated to an int.
                if (rating.ratingStyle == RatingCompat.RATING_5_STARS) {
                    values.put("UserRating", rating.starRating.toInt())
                }
            }
            values.put(
                "Flags",
                if (info.data != null) 3L else if (nodata) 5L else 1L
            )
            return values
        }

        private fun getCollectionNameMap(
            context: Context
        ): HashMap<String, Long>? {
            // Maps collection Name to _id for normal collections. Result may be null.
            return ContentUtils.queryValuesByColumn(
                context,
                NGMediaStore.Collection.COLLECTION_URI, "Name",
                "Type=?",
                arrayOf(NGMediaStore.CollectionType.Normal.value.toString()),
                null
            )
        }

        /**
         * Always yields a rooted path with one separator before the name: ("Music", "a.mp3") gives
         * "/Music/a.mp3", and (null, "a.mp3") gives "/a.mp3".
         */
        private fun joinPath(folderPath: String?, fileName: String): String {
            var pathBuilder = folderPath ?: "/"
            if (!pathBuilder.startsWith("/")) {
                pathBuilder = "/" + pathBuilder
            }
            if (!pathBuilder.endsWith("/")) {
                pathBuilder += "/"
            }
            return pathBuilder + fileName
        }

        private fun getOrCreateSourceId(
            context: Context,
            type: NGMediaStore.SourceType, info: String? = null
        ): Long? {
            val sourceDao = MediaDatabase.getInstance(context).sourceDao
            // When no row matches type and info, this falls back to any source of the same type.
            // So a source with different info can be returned instead of a new one being inserted.
            var id = info?.let {
                sourceDao.findIdByTypeAndInfo(type.value, it)
            } ?: run {
                sourceDao.findIdByType(type.value)
            }
            if (id == null) {
                id = sourceDao.insert(
                    Source(null, type.value, info, 1, null)
                )
            }
            // An insert that fails returns -1, which is reported as null.
            if (id == -1L) {
                Log.e(TAG, "error getting sourceId")
                return null
            }
            return id
        }
    }
}
