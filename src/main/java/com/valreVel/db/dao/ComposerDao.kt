/*
 * Declares composer access and builds the raw SQL that its paged and list queries take. The SQL
 * aggregates one row per composer over Media rows with Type 2. buildQuery appends filters from
 * QueryArgs as AND clauses with bound arguments, and then adds the grouping and the optional
 * ordering.
 */
package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Composer
import com.valreVel.db.models.ComposerInfo

@Dao
interface ComposerDao : BaseDao<Composer> {
    companion object {
        /**
         * Counts each composer's distinct artists and albums and its media, and takes the highest
         * Sources.Type among that media. The LEFT JOIN combined with the _id IS NOT NULL test
         * drops media that have no composer.
         */
        fun buildComposerQuery(queryArgs: QueryArgs): SimpleSQLiteQuery {
            val query = "SELECT Composers.*, " +
                    "COUNT(DISTINCT ArtistId) AS ArtistCount, " +
                    "COUNT(DISTINCT AlbumId) AS AlbumCount, " +
                    "COUNT(*) AS MediaCount, " +
                    "MAX(Sources.Type) AS MaxSourceType " +
                    "FROM Media " +
                    "LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id " +
                    "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                    "WHERE Media.Type=2 AND Composers._id IS NOT NULL"
            return buildQuery(query, queryArgs)
        }

        /**
         * The base SQL must end inside a WHERE clause, because every addition starts with AND.
         * orderBy is inserted verbatim. For query "a b" and sources [3, 7], the appended text is
         * two Name LIKE ? tests and SourceId IN (?,?), with args ["%a%", "%b%", 3, 7]. A double
         * space produces an empty keyword, bound as "%%". An empty sources list produces IN (),
         * which matches nothing.
         */
        fun buildQuery(query: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val args = mutableListOf<Any?>()
            val stmt = StringBuilder(query)
            if (queryArgs.offlineOnly == true) {
                stmt.append(" AND Media.LocalPath IS NOT NULL")
            }
            // Every space-separated keyword must appear in the composer name.
            queryArgs.query?.let { keywords ->
                val filters = keywords.split(Regex(" "))
                filters.forEachIndexed { _, s ->
                    stmt.append(" AND Composers.Name LIKE ?")
                    args.add("%$s%")
                }
            }
            queryArgs.sources?.let { sources ->
                stmt.append(" AND Media.SourceId IN (")
                for (i in sources.indices) {
                    stmt.append(if (i != sources.size - 1) {
                        "?,"
                    } else {
                        "?"
                    })
                    args.add(sources[i])
                }
                stmt.append(")")
            }
            stmt.append(" GROUP BY Media.ComposerId")
            queryArgs.orderBy?.let {
                stmt.append(" ORDER BY $it")
            }
            return SimpleSQLiteQuery(stmt.toString(), args.toTypedArray())
        }

        /**
         * Puts column into the SELECT exactly as given, and buildQuery still groups the result by
         * Media.ComposerId.
         */
        fun buildGroupedQuery(column: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val query = "SELECT $column, " +
                    "COUNT(DISTINCT AlbumId) AS AlbumCount, " +
                    "COUNT(*) AS MediaCount " +
                    "FROM Media " +
                    "LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id " +
                    "WHERE Media.Type=2 AND Composers._id IS NOT NULL"
            return buildQuery(query, queryArgs)
        }
    }

    /**
     * Writes to the Composers table invalidate the returned paging source.
     */
    @RawQuery(observedEntities = [Composer::class])
    fun getComposersPaged(query: SupportSQLiteQuery): PagingSource<Int, ComposerInfo>

    @Query("UPDATE Composers SET Pinned=:pinned WHERE _id=:composerId")
    fun setPinned(composerId: Long, pinned: Int)

    @RawQuery
    fun getComposerInfos(query: SupportSQLiteQuery): List<ComposerInfo>
}
