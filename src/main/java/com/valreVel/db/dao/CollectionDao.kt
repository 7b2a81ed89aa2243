/*
 * Declares the Collections queries that Room implements: pin and artwork updates, artwork-path
 * lookups joined from Artwork, and raw queries for plain lists and for paging. The companion
 * builds those raw queries from QueryArgs. It adds one LIKE filter per space-separated word and an
 * optional ORDER BY, then returns a SimpleSQLiteQuery for queryCollections or queryPagingSource.
 */
package com.valreVel.db.dao

import androidx.lifecycle.LiveData
import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Collection
import com.valreVel.db.models.CollectionInfo
import com.valreVel.db.models.CollectionWithArtwork

@Dao
interface CollectionDao: BaseDao<Collection> {
    @Query("UPDATE Collections SET Pinned=:pinned WHERE _id=:collectionId")
    fun updatePinned(collectionId:Long, pinned: Int)

    @Query("UPDATE Collections SET ArtworkId=:artworkId WHERE _id=:collectionId")
    fun updateArtworkId(collectionId: Long, artworkId: Long?):Int

    /**
     * The LEFT OUTER JOIN keeps the collection row when it has no artwork, and the observed path
     * is then null.
     */
    @Query("SELECT Artwork.LocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id=:collectionId")
    fun observeArtworkPath(collectionId: Long) : LiveData<String?>

    /**
     * Room expands the LongArray into the IN list. Ids with no matching collection are simply
     * absent from the result.
     */
    @Query("SELECT Collections._id, Collections.ArtworkId, Artwork.LocalPath AS ArtworkLocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id IN (:collectionIds)")
    fun getByIds(collectionIds:LongArray) : List<CollectionWithArtwork>

    @Query("SELECT _id FROM Collections WHERE ArtworkId IS NULL")
    fun getAllWithoutArtwork():List<Long>

    @RawQuery
    fun queryCollections(query:SupportSQLiteQuery):List<CollectionInfo>

    /**
     * observedEntities lets the paging source be invalidated when Collections changes, because
     * Room cannot infer the tables read by raw SQL.
     */
    @RawQuery(observedEntities = [Collection::class])
    fun queryPagingSource(query:SupportSQLiteQuery):PagingSource<Int, CollectionInfo>
    @Query("SELECT Name FROM Collections")
    fun getCollectionNames():List<String>

    companion object {
        fun buildQuery(queryArgs: QueryArgs):SimpleSQLiteQuery {
            return buildFilteredQuery(
                "SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified FROM Collections  LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id",
                queryArgs
            )
        }

        // Example: query "blue sky" with orderBy "Name" appends " WHERE Name LIKE ? AND Name LIKE
        // ? ORDER BY Name" with arguments %blue% and %sky%. Every word must then appear somewhere
        // in the name, in any order.
        fun buildFilteredQuery(sql:String, queryArgs: QueryArgs):SimpleSQLiteQuery {
            val args = mutableListOf<Any>()
            val queryBuilder = StringBuilder(sql)
            // A null query adds no WHERE clause, so every collection is returned.
            queryArgs.query?.let {
                // Splitting on single spaces keeps empty parts: "a  b" gives a, an empty part, and
                // b. An empty part binds %% and so matches any non-null Name.
                val split = it.split(Regex(" "))
                if (split.isNotEmpty()) {
                    queryBuilder.append(" WHERE ")
                }
                for ((idx, part) in split.withIndex()) {
                    if (idx > 0) {
                        queryBuilder.append(" AND ")
                    }
                    // SQLite's LIKE ignores ASCII case by default, so "blue" also matches "Blue".
                    queryBuilder.append("Name LIKE ?")
                    args.add("%${part}%")
                }
            }
            // orderBy is written into the SQL text as given rather than bound, because parameters
            // cannot stand in for column names. It must therefore already be a valid ordering
            // clause.
            queryArgs.orderBy?.let {
                queryBuilder.append(" ORDER BY $it")
            }
            return SimpleSQLiteQuery(queryBuilder.toString(), args.toTypedArray())
        }
    }
}
