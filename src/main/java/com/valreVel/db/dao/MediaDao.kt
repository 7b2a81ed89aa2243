/*
 * Builds raw SQL over the Media table from a QueryArgs filter set and declares the data-access
 * methods that run such queries or read and update single media rows. The queries assembled here
 * start from a SELECT whose last clause is a WHERE, so each filter is appended as an AND
 * condition, followed by an optional ORDER BY and sometimes a LIMIT. Bound values are collected in
 * the same order as their placeholders so SimpleSQLiteQuery can bind them by position. The
 * resulting query objects go to the methods taking a SupportSQLiteQuery. A companion helper also
 * rewrites a file's rating tag, using getLocalPath to find the file.
 */
package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

import com.valreVel.db.QueryArgs
import com.valreVel.db.models.ItemLocalPath
import com.valreVel.db.models.Media
import com.valreVel.db.models.MediaInfo
import com.valreVel.db.models.MediaStats
import com.valreVel.db.models.MediaTitle
import com.valreVel.db.models.Song
import com.valreVel.db.models.SongRating
import com.valreVel.db.models.Video
import com.valreVel.media.TagEditor
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.PathUtils

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow

@Dao
interface MediaDao : BaseDao<Media> {

    companion object {
        /**
         * Selects rows with Media.Type 2 together with artist name, source type and artwork,
         * preferring the track's own artwork and falling back to the album's through IFNULL for
         * both path and date. The text must keep "FROM Media", "Media._id", "Media.Size" and
         * "WHERE " because buildFilteredQuery edits the SQL by searching for those substrings.
         */
        val FULL_QUERY =
            "SELECT Media._id, Media.LocalPath, Media.Size, Media.Title, Media.Pinned, " +
            "Artists.Name AS ArtistName, " +
            "IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkPath, " +
            "IFNULL(TrackArtwork.DateModified, AlbumArtwork.DateModified) AS ArtworkDateModified, " +
            "Sources.Type AS SourceType " +
            "FROM Media " +
            "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
            "LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id " +
            "LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id " +
            "LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id " +
            "LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id " +
            "WHERE Media.Type=2"
        /**
         * Keeps the join to Artists so the title-plus-artist LIKE search in buildFilteredQuery
         * still has Artists.Name when only ids or a single column are selected.
         */
        val FROM_CLAUSE =
            "FROM Media " +
            "LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id " +
            "WHERE Type=2"

        // Writes the rating into the file's tags through a temporary copy that replaces the original.
        fun writeRatingToFile(dao: MediaDao, mediaId: Long, rating: Int) {
            // Nothing happens when the media has no local path.
            dao.getLocalPath(mediaId)?.let { path ->
                val file = File(path)
                // The copy sits in the original's folder with a random name and the original
                // extension, so renameTo later moves it over the original within one directory.
                val tmpFile = File(file.parentFile, UUID.randomUUID().toString() + "." + PathUtils.getFileExtension(path))
                if (FileUtils.copyFile(file, tmpFile)) {
                    val editor = TagEditor()
                    try {
                        editor.open(tmpFile.path)
                        editor.setRating(rating)
                        // The original is replaced only after a successful save; if saving or
                        // renaming fails, the original file is left as it was.
                        if (!editor.save())
                            Log.e("MediaDao", "error writing metadata to $path")
                        else if (tmpFile.renameTo(file))
                            Log.info("MediaDao", "wrote metadata to $path")
                        else
                            Log.e("MediaDao", "error moving file to $path")
                    } catch (e: Exception) {
                        Log.error("MediaDao", "error writing metadata to $path", e)
                    } finally {
                        editor.close()
                        if (tmpFile.exists()) {
                            Log.info("MediaDao", "deleting tmpFile")
                            tmpFile.delete()
                        }
                    }
                } else
                    Log.e("MediaDao", "error copying file for metadata edit: $path")
            }
        }

        /**
         * With a collection filter, songIdOnly keeps Media._id in the result instead of switching
         * to Collection_Media._id.
         */
        fun buildIdQuery(queryArgs: QueryArgs, folders: Boolean = false, songIdOnly: Boolean = false) =
                buildFilteredQuery("SELECT Media._id $FROM_CLAUSE", queryArgs, folders, songIdOnly)

        fun buildBaseQuery(queryArgs: QueryArgs, folders: Boolean = false) =
                buildFilteredQuery(FULL_QUERY, queryArgs, folders)

        /**
         * Edits the base SQL for a collection or one of the negative built-in lists, then appends
         * every filter that is set in queryArgs.
         */
        fun buildFilteredQuery(sql: String, queryArgs: QueryArgs, folders: Boolean = false,
                               songIdOnly: Boolean = false): SimpleSQLiteQuery {
            // Each value is added when its ? is written, so list order equals placeholder order.
            val selectionArgs = ArrayList<Any>()
            val queryStr = queryArgs.run {
                when {
                    // A non-negative id names a stored collection: rows come from Collection_Media
                    // matched to Media by Signature, and the collection id is added first because
                    // its ? is inserted right after WHERE, ahead of every appended condition.
                    collectionId != null && collectionId!! >= 0L -> {
                        selectionArgs.add(collectionId!!)
                        val collectionStr = sql.replace("FROM Media",
                                "FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature")
                        val sb = StringBuilder(collectionStr)
                        // Offset 7 is just after "SELECT ", so Media._id becomes
                        // Collection_Media._id and the ids returned are collection entry ids.
                        if (sb.startsWith("SELECT Media._id FROM")) {
                            if (!songIdOnly)
                                sb.insert(7, "Collection_")
                        } else {
                            // Offset 9 is the length of "Media._id"; for example "SELECT
                            // Media._id, Media.LocalPath" becomes "SELECT Media._id AS MediaId,
                            // Collection_Media._id AS _id, Media.LocalPath".
                            var i = sb.indexOf("Media._id")
                            if (i != -1)
                                sb.insert(i + 9, " AS MediaId, Collection_Media._id AS _id")
                        }
                        // Adding 6 skips the text "WHERE ", so the collection test is placed
                        // before the existing type test.
                        sb.insert(sb.indexOf("WHERE ") + 6, "Collection_Media.CollectionId=? AND ")
                        sb
                    }
                    // recently added
                    collectionId == -2L -> StringBuilder(sql)
                            .append(" AND Media.DateAdded > ").append(getRecentCutoffMillis())
                    // played at least once
                    collectionId == -3L -> StringBuilder(sql)
                            .append(" AND Media.PlayCount > 0")
                    // rated above 3
                    collectionId == -4L -> StringBuilder(sql)
                            .append(" AND Media.UserRating > 3")
                    else -> StringBuilder(sql)
                }.let { sb ->
                    orderBy?.let {
                        // When the sort mentions Media.FileName, that column is also added to the
                        // select list just before Media.Size; selects without Media.Size are left
                        // unchanged.
                        if (it.contains("Media.FileName"))
                            sb.indexOf("Media.Size").let { i -> if (i != -1) sb.insert(i, "Media.FileName, ") }
                    }
                    // Null and false both leave out the offline filter.
                    if (offlineOnly == true)
                        sb.append(" AND Media.LocalPath IS NOT NULL")
                    // Each set id adds one AND condition and one bound value; a null id adds
                    // nothing.
                    composerId?.let {
                        sb.append(" AND Media.ComposerId=?")
                        selectionArgs.add(it)
                    }
                    artistId?.let {
                        sb.append(" AND Media.ArtistId=?")
                        selectionArgs.add(it)
                    }
                    albumId?.let {
                        sb.append(" AND Media.AlbumId=?")
                        selectionArgs.add(it)
                    }
                    genreId?.let {
                        sb.append(" AND Media.GenreId=?")
                        selectionArgs.add(it)
                    }
                    // In folder mode a null folderId still filters, selecting only media whose
                    // FolderId is NULL.
                    if (folders) {
                        folderId?.let {
                            sb.append(" AND Media.FolderId=?")
                            selectionArgs.add(it)
                        } ?: sb.append(" AND Media.FolderId IS NULL")
                    }
                    query?.let {
                        // The search text is split on single spaces; a lone word with a codec: or
                        // src: prefix becomes a typed filter, anything else is matched word by
                        // word.
                        val args = it.split(" ")
                        when {
                            // Length above 6 requires at least one character after "codec:"; for
                            // "codec:flac" the text "flac" goes to AudioCodec.parse and the parsed
                            // value is bound.
                            args.size == 1 && args[0].length > 6 && args[0].startsWith("codec:") -> {
                                val codecStr = args[0].substring(6)
                                val codec = NGMediaStore.AudioCodec.parse(codecStr)
                                sb.append(" AND AudioCodec=?")
                                selectionArgs.add(codec.value)
                            }
                            // Only "cloud" and "local" add a condition, comparing the source type
                            // through a subquery with the type values written into the SQL; any
                            // other src: word adds none.
                            args.size == 1 && args[0].length > 4 && args[0].startsWith("src:") -> {
                                val sourceStr = args[0].substring(4)
                                if (sourceStr == "cloud")
                                    sb.append(" AND (SELECT Type FROM Sources WHERE Sources._id=Media.SourceId) IN (${NGMediaStore.SourceType.Dropbox.value},${NGMediaStore.SourceType.OneDrive.value},${NGMediaStore.SourceType.GoogleDrive.value})")
                                else if (sourceStr == "local")
                                    sb.append(" AND (SELECT Type FROM Sources WHERE Sources._id=Media.SourceId)=${NGMediaStore.SourceType.Local.value}")
                            }
                            else -> args.forEach {
                                // Every word must appear in the title joined with the artist name
                                // (empty when no artist), so "blue moon" needs both words in any
                                // order; two spaces in a row yield an empty word whose "%%"
                                // pattern matches every row.
                                sb.append(" AND Media.Title||IFNULL(Artists.Name,'') LIKE ?")
                                selectionArgs.add("%$it%")
                            }
                        }
                    }
                    sources?.let {
                        // One placeholder per source id, so three ids give "IN (?,?,?)".
                        sb.append(" AND Media.SourceId IN (")
                        for (i in it.indices) {
                            sb.append(if (i == it.size - 1) "?" else "?,")
                            selectionArgs.add(it[i])
                        }
                        sb.append(")")
                    }
                    // orderBy is inserted verbatim, not bound, so it must already be a valid SQL
                    // ordering expression.
                    orderBy?.let {
                        sb.append(" ORDER BY $it")
                    }
                    collectionId?.let {
                        // LIMIT has to follow ORDER BY, which is why the 25-row cap for list -3 is
                        // appended last.
                        if (it == -3L)
                            sb.append(" LIMIT 25")
                    }
                    sb.toString()
                }
            }
            return SimpleSQLiteQuery(queryStr, selectionArgs.toTypedArray())
        }

        /**
         * Selects one caller-named column with the same filters; folder filtering is turned off.
         */
        fun buildColumnQuery(column: String, queryArgs: QueryArgs): SimpleSQLiteQuery =
                buildFilteredQuery("SELECT $column $FROM_CLAUSE", queryArgs, false)

        /**
         * Selects Media.Type 1 rows with only the track's own artwork, and uses appendFilters, so
         * collection, id and folder filters in queryArgs are ignored.
         */
        fun buildTrackQuery(queryArgs: QueryArgs): SimpleSQLiteQuery {
            val query = "SELECT Media._id AS _id, " +
                        "Media.LocalPath AS LocalPath, " +
                        "Media.Title AS Title, " +
                        "Media.Duration AS Duration, " +
                        "Media.Pinned AS Pinned, " +
                        "Artwork.LocalPath AS ArtworkPath, " +
                        "Sources.Type AS SourceType " +
                        "FROM Media " +
                        "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                        "LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id " +
                        "WHERE Media.Type=1"
            return appendFilters(query, queryArgs)
        }

        /**
         * Search words match the title alone, with no artist text and no codec: or src: handling.
         */
        fun appendFilters(sql: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val selectionArgs = ArrayList<Any>()
            val queryStr = queryArgs.run {
                StringBuilder(sql).apply {
                    if (offlineOnly == true)
                        append(" AND Media.LocalPath IS NOT NULL")
                    query?.let {
                        it.split(" ").forEach {
                            append(" AND Media.Title LIKE ?")
                            selectionArgs.add("%$it%")
                        }
                    }
                    sources?.let {
                        append(" AND Media.SourceId IN (")
                        for (i in it.indices) {
                            append(if (i == it.size - 1) "?" else "?,")
                            selectionArgs.add(it[i])
                        }
                        append(")")
                    }
                    orderBy?.let {
                        append(" ORDER BY $it")
                    }
                }.toString()
            }
            return SimpleSQLiteQuery(queryStr, selectionArgs.toTypedArray())
        }

        /**
         * Fourteen days before now in epoch milliseconds, written as a literal against
         * Media.DateAdded.
         */
        fun getRecentCutoffMillis() = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14)
    }

    fun observeMedia(query: SupportSQLiteQuery): Flow<List<Song>>

    fun getMediaPagingSource(query: SupportSQLiteQuery): PagingSource<Int, Video>

    /**
     * Returns a single Long per row, which fits the one-column output of buildIdQuery.
     */
    fun queryMediaList(query: SupportSQLiteQuery): List<Long>

    fun queryMediaTitles(query: SupportSQLiteQuery): List<Video>

    fun queryMediaInfoList(query: SupportSQLiteQuery): List<Song>

    fun getTrackPagingSource(query: SupportSQLiteQuery): PagingSource<Int, Song>

    fun findIdBySourceAndRemoteId(sourceId: Long, remoteId: String): Long?

    fun findIdByFileNameAndSize(filename: String, size: Long): Long?

    fun getAllMediaPaths(): List<ItemLocalPath>

    fun getMediaInfo(mediaId: Long): MediaInfo

    /**
     * A null result makes writeRatingToFile do nothing.
     */
    fun getLocalPath(mediaId: Long): String?

    fun getMediaInfoBySignature(signature: String): MediaInfo?

    fun getMediaTitle(mediaId: Long): MediaTitle

    fun getMostPlayedStats(): MediaStats

    fun getTopRatedStats(): MediaStats

    fun getRemoteIdsBySource(sourceId: Long): List<String>

    fun updateDuration(mediaId: Long, duration: Long): Int

    fun getStatsSince(dateAdded: Long): MediaStats

    fun updateAlbumArtwork(albumId: Long, artworkId: Long): Int

    fun getMostPlayedArtworkPaths(): List<String>

    fun getLastPlayPosition(mediaId: Long): Long

    fun getSignature(mediaId: Long): String?

    fun getRecentArtworkPaths(dateAdded: Long): List<String>

    /**
     * A null localPath is accepted here.
     */
    fun updateLocalPath(mediaId: Long, localPath: String?): Int

    fun getAllSongs(): List<SongRating>

    fun getTopRatedArtworkPaths(): List<String>

    fun getSignaturesByType(type: Int): List<String>

    fun getMediaByFlag(flag: Long): List<Long>

    fun getLocalPathsBySource(sourceId: Long): List<String>

    fun updatePlayStats(mediaId: Long, playCount: Long, lastPlayDate: Long): Int

    fun setFlags(mediaId: Long, flag: Long): Int

    fun clearFlags(mediaId: Long, flag: Long): Int

    fun setPinned(mediaId: Long, pinned: Int)

    fun updateArtwork(mediaId: Long, artworkId: Long): Int

    fun updateLastPlayPosition(mediaId: Long, lastPlayPosition: Long): Int

    /**
     * Takes the same Int rating that writeRatingToFile writes into the file tags; the two are
     * separate calls.
     */
    fun updateRating(mediaId: Long, rating: Int): Int

    fun deleteMedia(mediaId: Long): Int

    fun getPlayCount(mediaId: Long): Long

    fun flagMediaWithoutArtwork(): Int
}
