package com.valreVel.db.dao

import androidx.paging.PagingSource
import android.provider.MediaStore
import androidx.room.Dao
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Album
import com.valreVel.db.models.AlbumInfo
import com.valreVel.db.models.AlbumWithArtist

@Dao
interface AlbumDao : BaseDao<Album?> {
    /**
     * Ids of the albums with any bit of mask set. A mask of 0 matches none.
     */
    fun getAlbumsByFlag(mask: Long): List<Long>

    /**
     * Sets ArtworkId only while it is NULL, and clears the pending flag 1 with it. Use
     * updateArtwork to overwrite unconditionally.
     */
    fun updateArtworkId(albumId: Long, artworkId: Long)

    /**
     * Sets ArtworkId and clears the pending flag 1.
     */
    fun updateArtwork(albumId: Long, artworkId: Long)

    /**
     * Clears the bits of mask. Returns 0 when albumId is not found.
     */
    fun clearFlag(albumId: Long, mask: Long): Int

    fun setPinned(albumId: Long, pinned: Int)

    fun getAlbumWithArtist(id: Long): AlbumWithArtist

    /**
     * The album named name whose artist carries the same name, the one unknown tags fall into.
     */
    fun getDefaultAlbumId(name: String = MediaStore.UNKNOWN_STRING): Long?

    fun queryAlbums(query: SupportSQLiteQuery): List<AlbumInfo>

    /**
     * Only changes to Albums invalidate this source.
     */
    fun getPagedAlbums(query: SupportSQLiteQuery): PagingSource<Int, AlbumInfo>

    companion object {
        // sql must end inside a WHERE clause, because each filter is appended as " AND ...".
        // Arguments are added in the same order as their placeholders.
        fun appendFilters(sql: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val args = mutableListOf<Any>()
            val builder = StringBuilder(sql)
            if (queryArgs.offlineOnly == true) {
                builder.append(" AND Media.LocalPath IS NOT NULL")
            }
            if (queryArgs.composerId != null) {
                builder.append(" AND Media.ComposerId=?")
                args.add(queryArgs.composerId!!)
            }
            if (queryArgs.artistId != null) {
                builder.append(" AND Albums.ArtistId=?")
                args.add(queryArgs.artistId!!)
            }
            if (queryArgs.genreId != null) {
                builder.append(" AND Media.GenreId=?")
                args.add(queryArgs.genreId!!)
            }
            if (queryArgs.query != null) {
                // Splitting on a single space means consecutive spaces give an empty token, whose
                // pattern "%%" matches any non-null name. Every token must match, since each adds
                // an AND.
                for (token in queryArgs.query!!.split(" ".toRegex())) {
                    builder.append(" AND Albums.Name||Artists.Name LIKE ?")
                    args.add("%$token%")
                }
            }
            if (queryArgs.sources != null) {
                val size = queryArgs.sources.size
                builder.append(" AND Media.SourceId IN (")
                for (i in 0 until size) {
                    // Adds one placeholder per source. An empty list gives "IN ()", which SQLite
                    // accepts and which matches no row.
                    builder.append(if (i == queryArgs.sources.size - 1) "?" else "?,")
                    args.add(queryArgs.sources[i])
                }
                builder.append(")")
            }
            // Every filter must come before this line because it ends the WHERE clause. Results
            // are always one row per AlbumId.
            builder.append(" GROUP BY AlbumId")
            queryArgs.orderBy?.let {
                // orderBy goes into the SQL as raw text, because a placeholder cannot stand for a
                // column or direction.
                builder.append(" ORDER BY $it")
            }
            return SimpleSQLiteQuery(builder.toString(), args.toTypedArray())
        }

        fun buildAlbumQuery(queryArgs: QueryArgs): SimpleSQLiteQuery = appendFilters("SELECT Albums.*, " +
                "Artists.Name AS ArtistName, " +
                "Artwork.LocalPath AS ArtworkLocalPath, " +
                "Artwork.VibrantColor AS ArtworkVibrantColor, " +
                "Artwork.DateModified AS ArtworkDateModified, " +
                "COUNT(*) AS MediaCount," +
                " MAX(Year) AS Year, " +
                "MAX(Sources.Type) AS MaxSourceType " +
                "FROM Media " +
                "LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id " +
                "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                // n.b. this join will not match for media with AlbumId=0
                "LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id " +
                "LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id " +
                "WHERE Media.Type=2 " +
                // exclude media with AlbumId=0
                "AND Albums._id IS NOT NULL",
            queryArgs
        )

        // column is inserted as raw SQL text. appendFilters still groups by AlbumId, so counts are
        // per album whatever column is.
        fun buildGroupedCountQuery(column: String, queryArgs: QueryArgs): SimpleSQLiteQuery = appendFilters("SELECT $column, " +
                "COUNT(*) AS MediaCount " +
                "FROM Media " +
                "LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id " +
                // n.b. this join will not match for media with AlbumId=0
                "LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id " +
                "WHERE Media.Type=2 " +
                // exclude media with AlbumId=0
                "AND Albums._id IS NOT NULL",
            queryArgs
        )
    }
}
