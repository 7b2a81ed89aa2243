/*
 * Serves artist rows from the artist DAO, filtered and ordered by the current QueryArgs in
 * BaseViewModel. Its synchronous getters each query again on every read, and pagedArtists builds a
 * new Pager for each emission of queryArgsFlow and caches the pages in viewModelScope. sortOrder
 * in the companion builds the ORDER BY text from a sort type and a reverse flag.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.dao.ArtistDao
import com.valreVel.db.models.ArtistInfo
import com.valreVel.util.ContentUtils
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
class ArtistsViewModel(app: Application) : BaseViewModel<ArtistInfo>(app) {
    private val artistDao: ArtistDao = MediaDatabase.get(app).artistDao()

    /**
     * Reads queryArgs, so it throws until updateQuery has emitted at least once.
     */
    override val items: List<ArtistInfo>
        get() = artistDao.queryArtists(ArtistDao.buildArtistsQuery(queryArgs))

    override val ids: List<Long>
        get() = artistDao.queryForItems(
            ArtistDao.buildColumnQuery("Artists._id", queryArgs)
        )

    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex { queryByInitial(it) }

    /**
     * Feeds buildSectionIndex with the first character of the sort column, filtered by the current
     * args.
     */
    private fun queryByInitial(column: String) =
        artistDao.queryForList(
            ArtistDao.buildColumnQuery("substr($column,1,1)", queryArgs)
        )

    /**
     * A new args value cancels the previous pager, and the pages stay cached across collectors.
     */
    val pagedArtists: Flow<PagingData<ArtistInfo>> = queryArgsFlow
        .flatMapLatest { args ->
            val sq = ArtistDao.buildArtistsQuery(args)
            Pager(
                config = PagingConfig(pageSize = 50, enablePlaceholders = true),
                pagingSourceFactory = { artistDao.getPagedArtists(sq) }
            ).flow
        }
        .cachedIn(viewModelScope)

    companion object {
        fun sortOrder(
            sortInfo: Pair<Int, Boolean>?
        ): String {

            // With no sortInfo, the order falls back to artist name ascending.
            val sType = sortInfo?.first ?: 0
            val reverse = sortInfo != null && sortInfo.second

            // Only types 0, 6, 7 and 8 are accepted, and anything else throws.
            val baseOrder = when(sType) {
                0 -> {
                    "Artists.SortName $collation"
                }
                6 -> {
                    "Artists.DateAdded DESC"
                }
                8 -> {
                    "MediaCount DESC"
                }
                7 -> {
                    "AlbumCount DESC"
                }
                else -> throw IllegalStateException("unhandled sorting value: $sType")
            }

            // The reverse flag flips only the main term. For example, (7, true) reverses
            // "AlbumCount DESC" but keeps the name tie-breaker as it is.
            val order = if(reverse) ContentUtils.reverseSortOrder(baseOrder)
                else baseOrder

            // every sort other than by name breaks ties by artist name
            val secondaryOrder = when(sType) {
                6, 7, 8 -> {
                    ", Artists.SortName $collation"
                }
                else -> {
                    ""
                }
            }

            return order + secondaryOrder
        }
    }
}
