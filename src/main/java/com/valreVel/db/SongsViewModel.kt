/*
 * Serves songs that match the current query arguments in two ways: as a paged stream for lists,
 * and as one-shot lists of songs, ids and section initials. The paged stream builds a new Pager
 * each time queryArgsFlow emits. The getters read queryArgs directly and run a new query on each
 * access.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.Song
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

class SongsViewModel(app: Application) : BaseViewModel<Song>(app) {
    private val dao = MediaDatabase.get(app).mediaDao()

    /**
     * flatMapLatest drops the previous Pager when new arguments arrive. cachedIn keeps the loaded
     * pages shared across collectors for as long as viewModelScope lives.
     */
    val pagingData: Flow<PagingData<Song>> = queryArgsFlow.flatMapLatest { args ->
        val query = MediaDao.buildBaseQuery(args)
        Pager(
            PagingConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceFactory = { dao.getTrackPagingSource(query) },
        ).flow
    }.cachedIn(viewModelScope)

    override val items: List<Song>
        get() = dao.queryMediaInfoList(MediaDao.buildBaseQuery(queryArgs))

    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex { column -> songsByInitial(this, column) }

    override val ids: List<Long>
        get() = dao.queryForItems(MediaDao.buildIdQuery(queryArgs))

    /** Inside a collection the id query also takes the media id; otherwise the plain id list. */
    val filteredIds: List<Long>
        get() = if ((queryArgs.collectionId ?: -1L) >= 0L)
            dao.queryForItems(MediaDao.buildIdQuery(queryArgs, songIdOnly = true))
        else
            ids

    companion object {
        /**
         * Selects the first character of the given column over the filtered songs, so a title
         * "Abba" contributes "A".
         */
        private fun songsByInitial(model: SongsViewModel, column: String): List<String> =
            model.dao.queryForList(MediaDao.buildColumnQuery("substr($column,1,1)", model.queryArgs))
    }
}
