/*
 * Builds raw SQLite queries that list folders with counts of their direct subfolders and of their
 * Type 2 media. It also declares the Room calls that run such queries or set a folder's pin flag.
 * buildFolderQuery and buildColumnQuery each supply a SELECT head and hand it to
 * buildFilteredQuery, which adds the filter, parent, grouping and ordering clauses and collects
 * the bind values in placeholder order.
 */
package com.valreVel.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.cloudPlayer.appendCondition
import com.valreVel.db.BaseViewModel
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.Folder
import com.valreVel.db.models.FolderInfo
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao : BaseDao<Folder> {
    companion object {
        /**
         * Both LEFT JOINs multiply rows, so the counts use DISTINCT: a folder with 2 subfolders
         * and 3 media gives 6 joined rows but FolderCount 2 and MediaCount 3.
         */
        fun buildFolderQuery(queryArgs: QueryArgs): SimpleSQLiteQuery {
            val prefix = "SELECT Folders.*, COUNT(DISTINCT SubFolders._id) AS FolderCount, " +
                    "COUNT(DISTINCT Media._id) as MediaCount FROM Folders " +
                    "LEFT JOIN Folders AS SubFolders ON Folders._id=SubFolders.ParentId " +
                    "LEFT JOIN Media ON Folders._id=Media.FolderId AND Media.Type=2"
            return buildFilteredQuery(prefix, queryArgs)
        }
        /**
         * Args are added in the same order as their placeholders are written, so a new condition
         * must add its args right where its text is appended.
         */
        fun buildFilteredQuery(prefix: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val args = mutableListOf<Any>()
            val query = StringBuilder()
            // Media columns are NULL for a folder without matching media, so this condition and
            // the source filter drop such folders.
            if (queryArgs.offlineOnly == true) {
                query.appendCondition("Media.LocalPath IS NOT NULL")
            }
            // Every space-separated word must match: "rock live" adds two LIKE conditions with
            // %rock% and %live%; two spaces in a row give an empty word, whose %% matches any
            // name.
            queryArgs.query?.split(Regex(" "))?.forEach {
                query.appendCondition("Folders.Name LIKE ?")
                args.add("%$it%")
            }
            queryArgs.sources?.let { sources ->
                query.appendCondition("Media.SourceId IN (")
                for (i in sources.indices) {
                    query.append(if (i == sources.size - 1) "?" else "?,")
                    args.add(sources[i])
                }
                query.append(")")
            }
            // Without a parent folder only the top-level folders are listed.
            val folderId = queryArgs.folderId
            if (folderId == null) {
                query.appendCondition("Folders.ParentId IS NULL")
            } else {
                query.appendCondition("Folders.ParentId=?")
                args.add(folderId)
            }
            query.append(" GROUP BY Folders._id")
            query.append(" ORDER BY Folders.Name ${BaseViewModel.collation}")
            query.insert(0, prefix)
            return SimpleSQLiteQuery(query.toString(), args.toTypedArray())
        }
        fun buildColumnQuery(column: String, queryArgs: QueryArgs): SimpleSQLiteQuery {
            val prefix = "SELECT $column FROM Folders " +
                    "LEFT JOIN Media ON Folders._id=Media.FolderId AND Media.Type=2"
            return buildFilteredQuery(prefix, queryArgs)
        }
    }
    @Query("UPDATE Folders SET Pinned=:pinned WHERE _id=:folderId")
    fun setPinned(folderId: Long, pinned: Int)

    @RawQuery
    fun getFolderInfos(query: SupportSQLiteQuery): List<FolderInfo>

    @RawQuery(observedEntities = [Folder::class])
    fun observeFolderInfos(query: SupportSQLiteQuery): Flow<List<FolderInfo>>

    @RawQuery()
    fun getFolderIds(query: SupportSQLiteQuery): List<Long>

}
