/*
 * Serves album rows from the album DAO, filtered and ordered by the QueryArgs held in
 * BaseViewModel. The items, ids and sectionIndex getters each run a blocking query against the
 * latest args whenever they are read. pagedAlbums builds a new Pager every time queryArgsFlow
 * emits. The companion's sortOrder turns a sort type and reverse flag into the ORDER BY text used
 * by the queries.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.dao.AlbumDao
import com.valreVel.db.models.AlbumInfo
import com.valreVel.util.ContentUtils
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
class AlbumsViewModel(app: Application) : BaseViewModel<AlbumInfo>(app) {
    private val albumDao: AlbumDao = MediaDatabase.get(app).albumDao()

    /**
     * Every read runs a new query, so reading it before the first updateQuery call throws from
     * queryArgs.
     */
    override val items: List<AlbumInfo>
        get() = albumDao.queryAlbums(AlbumDao.buildAlbumQuery(queryArgs))

    override val ids: List<Long>
        get() = albumDao.queryForItems(
            AlbumDao.buildGroupedCountQuery("Albums._id", queryArgs)
        )

    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex { queryByInitial(it) }

    /**
     * flatMapLatest drops the old pager when new args arrive, and cachedIn shares the loaded pages
     * for as long as the ViewModel lives.
     */
    val pagedAlbums: Flow<PagingData<AlbumInfo>> = queryArgsFlow
        .flatMapLatest { args ->
            val sq = AlbumDao.buildAlbumQuery(args)
            Pager(
                config = PagingConfig(pageSize = 50, enablePlaceholders = true),
                pagingSourceFactory = { albumDao.getPagedAlbums(sq) }
            ).flow
        }
        .cachedIn(viewModelScope)

    /**
     * Passes the first character of each row's sort column to the grouped query, using the same
     * filters as items, so that buildSectionIndex gets the initials it needs.
     */
    private fun queryByInitial(column: String) =
        albumDao.queryForList(
            AlbumDao.buildGroupedCountQuery("substr($column,1,1)", queryArgs)
        )

    companion object {
        fun sortOrder(
            sortInfo: Pair<Int, Boolean>?
        ): String {

            // A null sortInfo means type 0, which sorts by album name without reversing.
            val sType = sortInfo?.first ?: 0
            val reverse = sortInfo != null && sortInfo.second

            // Only types 0, 1, 2, 6 and 8 are handled, and any other value throws.
            val baseOrder = when (sType) {
                0 -> {
                    "Albums.SortName $collation"
                }

                1 -> {
                    "Artists.SortName $collation"
                }

                2 -> {
                    "Year ASC"
                }

                6 -> {
                    "Albums.DateAdded DESC"
                }

                8 -> {
                    "MediaCount DESC"
                }

                else -> throw IllegalStateException("unhandled sorting value: $sType")
            }

            // Only the main term is reversed and the tie-breaker is not. For example, (1, true)
            // gives the reversed artist-name clause followed by ", Albums.SortName COLLATE
            // UNICODE".
            val order = if (reverse) ContentUtils.reverseSortOrder(baseOrder)
            else baseOrder

            // every sort other than by name breaks ties by album name
            val secondaryOrder = when (sType) {
                1,
                2,
                6,
                8,
                    -> {
                    ", Albums.SortName $collation"
                }

                else -> {
                    ""
                }
            }

            return order + secondaryOrder
        }
    }
}
