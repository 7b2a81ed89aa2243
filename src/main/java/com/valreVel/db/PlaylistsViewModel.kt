/*
 * Supplies collection rows for a list screen, rebuilding the query from BaseViewModel's query
 * arguments. playlists pages results 50 at a time with placeholders, restarts on each new argument
 * set and is cached in viewModelScope. items runs the same query unpaged, and sectionIndex passes
 * first characters of a column to buildSectionIndex.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.dao.CollectionDao
import com.valreVel.db.models.CollectionInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

class PlaylistsViewModel(app: Application) : BaseViewModel<CollectionInfo>(app) {
    private val collectionDao: CollectionDao = MediaDatabase.get(app).collectionDao()

    companion object {
        // Orders by SortName followed by the collation clause held in collation.
        fun sortOrder() = "SortName $collation"

        private fun queryByInitial(vm: PlaylistsViewModel, column: String): List<String> {
            // Returns the first character of the given column for each collection matching the
            // current filters, one entry per row.
            return vm.collectionDao.queryForList(CollectionDao.buildFilteredQuery("SELECT substr($column,1,1) FROM Collections", vm.queryArgs))
        }
    }

    /**
     * flatMapLatest drops the previous pager as soon as the arguments change.
     */
    val playlists: Flow<PagingData<CollectionInfo>> = queryArgsFlow.flatMapLatest {
        val query = CollectionDao.buildQuery(it)
        Pager(
                    config = PagingConfig(
                            pageSize = 50,
                            enablePlaceholders = true
                    ),
                    pagingSourceFactory = { collectionDao.queryPagingSource(query) }
            ).flow
    }.cachedIn(viewModelScope)

    override val items: List<CollectionInfo>
        get() = collectionDao.queryCollections(CollectionDao.buildQuery(queryArgs))

    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex { queryByInitial(this, it) }
}
