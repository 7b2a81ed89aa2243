/*
 * Provides Room access to artist data: fixed queries read or update single columns of Artists and
 * DetailedArtists, and raw queries run SQL that is built at run time. Callers build a
 * SimpleSQLiteQuery from a QueryArgs with buildArtistsQuery or buildColumnQuery. They then pass it
 * to getPagedArtists for a PagingSource or to queryArtists for a list. Both builders choose how
 * media rows link to an artist and hand their fixed SELECT to buildQuery, which appends filters,
 * then grouping, then ordering.
 */
package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Artist
import com.valreVel.db.models.ArtistInfo

@Dao
interface ArtistDao : BaseDao<Artist> {
    @Query("SELECT * FROM Artists WHERE Flag LIKE :flag")
    fun getArtistsByFlag(flag: Long): List<Long>

    @Query("UPDATE Artists SET Pinned=:pinned WHERE _id IS :artistId")
    fun setPinned(artistId: Long, pinned: Int)

    @Query("UPDATE Artists SET Flag=:flag WHERE _id LIKE :artistId")
    fun clearFlag(artistId: Long, flag: Long): Int

    @Query("UPDATE Artists SET ArtworkId=:artworkId WHERE _id LIKE :artistId")
    fun updateArtwork(artistId: Long, artworkId: Long): Int

    /**
     * Listing Artist in observedEntities lets Room tie the returned PagingSource to the Artists
     * table, so changes there invalidate it.
     */
    @RawQuery(observedEntities = [Artist::class])
    fun getPagedArtists(query: SupportSQLiteQuery): PagingSource<Int, ArtistInfo>

    @RawQuery(observedEntities = [Artist::class])
    fun queryArtists(query: SupportSQLiteQuery): List<ArtistInfo>

    @Query("SELECT Name FROM Artists WHERE _id=:artistId")
    fun getArtistName(artistId: Long): String

    @Query("SELECT Biography FROM DetailedArtists WHERE ArtistId=:artistId")
    fun getBiography(artistId: Long): String?

    @Query("UPDATE DetailedArtists SET Biography=:biography WHERE ArtistId=:artistId")
    fun setBiography(artistId: Long, biography: String): Int

    companion object {
        fun buildArtistsQuery(queryArgs: QueryArgs): SimpleSQLiteQuery {
            // When queryTrackArtists is true, each track counts toward its own Media.ArtistId.
            // When it is false or null, the track counts toward the artist of its album. Each
            // SELECT ends inside its WHERE clause so buildQuery can add more conditions with AND.
            val sql = if (queryArgs.queryTrackArtists == true) {
                "SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id WHERE Media.Type=2 AND Artists._id IS NOT NULL"
            } else {
                "SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id WHERE Media.Type=2 AND Artists._id IS NOT NULL"
            }
            return buildQuery(sql, queryArgs)
        }

        /**
         * The column text is placed into the SQL as written, not bound as an argument, so it must
         * be a valid column expression.
         */
        fun buildColumnQuery(column: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val sql = if (queryArgs.queryTrackArtists == true)
                "SELECT $column, COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id WHERE Media.Type=2 AND Artists._id IS NOT NULL"
            else
                "SELECT $column, COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Media.Type=2 AND Artists._id IS NOT NULL"
            return buildQuery(sql, queryArgs)
        }

        fun buildQuery(sql: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val builder = StringBuilder(sql)
            val args = ArrayList<Any>()
            if (queryArgs.offlineOnly == true) {
                builder.append(" AND Media.LocalPath IS NOT NULL")
            }
            // Each space-separated word adds its own LIKE clause, and all of them must match. For
            // example, "red sky" binds %red% and %sky%. Two spaces in a row give an empty word,
            // and its %% pattern matches every name.
            queryArgs.query?.also { query ->
                query.split(" ").forEach { q ->
                    builder.append(" AND Artists.Name LIKE ?")
                    args.add("%$q%")
                }
            }
            queryArgs.sources?.also { sources ->
                builder.append(" AND Media.SourceId IN (")
                // Only the last placeholder has no comma, so three sources give "IN (?,?,?)".
                for (i in sources.indices) {
                    builder.append(if (i == sources.size - 1) "?" else "?,")
                    args.add(sources[i])
                }
                builder.append(")")
            }
            // GROUP BY must use the same artist link that the builder chose; otherwise the counts
            // mix the two join paths.
            builder.append(" GROUP BY ${if (queryArgs.queryTrackArtists == true) "Media.ArtistId" else "Albums.ArtistId"}")
            // orderBy is appended as raw SQL.
            queryArgs.orderBy?.also { orderBy -> builder.append(" ORDER BY $orderBy") }
            // Arguments are bound in the order their placeholders appear: the name words first,
            // then the sources.
            return SimpleSQLiteQuery(builder.toString(), args.toTypedArray())
        }
    }
}
