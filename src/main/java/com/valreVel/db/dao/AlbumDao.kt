package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Album
import com.valreVel.db.models.AlbumWithArtist
import com.valreVel.db.models.Media

@Dao
interface AlbumDao : BaseDao<Album?> {
    /**
     * Matches albums with any bit of flag set. A flag of 0 matches none.
     */
    @Query("SELECT * FROM Albums WHERE (Flags&:flag) != 0")
    fun getAlbumsWithFlag(flag: Long): List<Album>

    /**
     * Only replaces ArtworkId when the current value is 0, 2 or 3. Use setArtworkId to overwrite
     * unconditionally.
     */
    @Query("UPDATE Albums SET ArtworkId=:artworkId WHERE _id=:albumId AND ArtworkId IN (0,2,3)")
    fun updateArtworkId(albumId: Long, artworkId: Long)

    @Query("UPDATE Albums SET ArtworkId=:artworkId WHERE _id=:albumId")
    fun setArtworkId(albumId: Long, artworkId: Long)

    /**
     * ORs the bits in, never clears them. Returns 0 when albumId is not found.
     */
    @Query("UPDATE Albums SET Flags=Flags|:flag WHERE _id=:albumId")
    fun updateFlags(albumId: Long, flag: Long): Int

    @Query("UPDATE Albums SET PinnedOrder=:pinned WHERE _id=:albumId")
    fun setPinned(albumId: Long, pinned: Int)

    @Transaction
    @Query("SELECT * FROM Albums LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id WHERE Albums._id=:albumId")
    fun getAlbumWithArtist(albumId: Long): AlbumWithArtist

    @Query("SELECT _id FROM Albums WHERE Name=:unknown AND ArtistId=0")
    fun getUnknownAlbumId(unknown: String = "<unknown>"): Long?

    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Transaction
    @RawQuery(observedEntities = [Media::class])
    fun queryAlbums(query: SupportSQLiteQuery): List<AlbumWithArtist>

    /**
     * Only changes to Media invalidate this source.
     */
    @Transaction
    @RawQuery(observedEntities = [Media::class])
    fun pagingAlbums(query: SupportSQLiteQuery): PagingSource<Int, AlbumWithArtist>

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
