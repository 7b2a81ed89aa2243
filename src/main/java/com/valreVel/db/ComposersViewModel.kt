/*
 * Serves composer rows from the composer DAO, filtered by the current QueryArgs in BaseViewModel.
 * The items, ids and sectionIndex getters query again on every read. pagedComposers builds a new
 * Pager each time queryArgsFlow emits and caches the pages in viewModelScope.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.dao.ComposerDao
import com.valreVel.db.models.ComposerInfo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
class ComposersViewModel(app: Application) : BaseViewModel<ComposerInfo>(app) {
    private val composerDao: ComposerDao = MediaDatabase.get(app).composerDao()

    /**
     * Reads queryArgs, so it throws before the first updateQuery call.
     */
    override val items: List<ComposerInfo>
        get() = composerDao.getComposerInfos(ComposerDao.buildComposerQuery(queryArgs))

    override val ids: List<Long>
        get() = composerDao.queryForItems(
            ComposerDao.buildGroupedQuery("Composers._id", queryArgs)
        )

    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex { queryByInitial(it) }

    /**
     * Supplies the first character of the sort column, under the same filters, to
     * buildSectionIndex.
     */
    private fun queryByInitial(column: String) =
        composerDao.queryForList(
            ComposerDao.buildGroupedQuery("substr($column,1,1)", queryArgs)
        )

    /**
     * When args change, flatMapLatest cancels the old pager, and cachedIn keeps the loaded pages
     * across collectors.
     */
    val pagedComposers: Flow<PagingData<ComposerInfo>> = queryArgsFlow
        .flatMapLatest { args ->
            val sq = ComposerDao.buildComposerQuery(args)
            Pager(
                config = PagingConfig(pageSize = 50, enablePlaceholders = true),
                pagingSourceFactory = { composerDao.getComposersPaged(sq) }
            ).flow
        }
        .cachedIn(viewModelScope)
}
