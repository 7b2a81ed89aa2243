/*
 * Builds raw SQL that groups Type 2 Media rows by genre. For each genre it counts distinct
 * artists, distinct albums and media rows and takes the highest joined source type. It also
 * declares the Room calls that run such queries or set a genre's pin flag. Both builders supply a
 * head that already contains WHERE and pass it to buildFilteredQuery, which appends filters,
 * grouping and optional ordering.
 */
package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Genre
import com.valreVel.db.models.GenreInfo

@Dao
interface GenreDao : BaseDao<Genre> {
    companion object {
        fun buildGenreQuery(queryArgs: QueryArgs): SimpleSQLiteQuery {
            // Genres._id IS NOT NULL drops media whose GenreId matches no genre, so each group
            // stands for one existing genre.
            val prefix = "SELECT Genres.*, COUNT(DISTINCT ArtistId) AS ArtistCount, " +
                    "COUNT(DISTINCT AlbumId) AS AlbumCount, " +
                    "COUNT(*) AS MediaCount, " +
                    "MAX(Sources.Type) AS MaxSourceType " +
                    "FROM Media " +
                    "LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id " +
                    "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                    "WHERE Media.Type=2 AND Genres._id IS NOT NULL"
            return buildFilteredQuery(prefix, queryArgs)
        }
        /**
         * Every filter starts with AND, so the prefix must end inside a WHERE clause; args are
         * added in placeholder order.
         */
        fun buildFilteredQuery(prefix: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val args = mutableListOf<Any>()
            val query = StringBuilder(prefix)
            if (queryArgs.offlineOnly == true) {
                query.append(" AND Media.LocalPath IS NOT NULL")
            }
            queryArgs.query?.split(Regex(" "))?.forEach {
                query.append(" AND Genres.Name LIKE ?")
                args.add("%$it%")
            }
            queryArgs.sources?.let { sources ->
                query.append(" AND Media.SourceId IN (")
                for (i in sources.indices) {
                    query.append(if (i == sources.size - 1) "?" else "?,")
                    args.add(sources[i])
                }
                query.append(")")
            }
            query.append(" GROUP BY Media.GenreId")
            // Without orderBy no ORDER BY is written, and the row order is left to SQLite.
            queryArgs.orderBy?.let { query.append(" ORDER BY $it") }

            return SimpleSQLiteQuery(query.toString(), args.toTypedArray())
        }
        fun buildColumnQuery(column: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val prefix = "SELECT $column, COUNT(DISTINCT AlbumId) AS AlbumCount, COUNT(*) AS MediaCount " +
                    "FROM Media LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id " +
                    "WHERE Media.Type=2 AND Genres._id IS NOT NULL"
            return buildFilteredQuery(prefix, queryArgs)
        }
    }
    @Query("UPDATE Genres SET Pinned=:pinned WHERE _id=:genreId")
    fun setPinned(genreId: Long, pinned: Int)

    @RawQuery(observedEntities = [Genre::class])
    fun getGenreInfos(query: SupportSQLiteQuery): List<GenreInfo>

    /**
     * Only writes to the Genre entity's table invalidate this source; changes to Media alone do
     * not.
     */
    @RawQuery(observedEntities = [Genre::class])
    fun getGenrePagingSource(query: SupportSQLiteQuery): PagingSource<Int, GenreInfo>

}
