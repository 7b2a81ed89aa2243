/*
 * Serves videos the same way the songs model does: a paged stream rebuilt through flatMapLatest on
 * each queryArgsFlow emission, a title list built from the track query, and initials for the
 * section index.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.Video
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

class VideosViewModel(app: Application) : BaseViewModel<Video>(app) {
    private val dao = MediaDatabase.get(app).mediaDao()

    val pagingData: Flow<PagingData<Video>> = queryArgsFlow.flatMapLatest { args ->
        val query = MediaDao.buildTrackQuery(args)
        Pager(
            PagingConfig(pageSize = 50, enablePlaceholders = true),
            pagingSourceFactory = { dao.getMediaPagingSource(query) },
        ).flow
    }.cachedIn(viewModelScope)

    override val items: List<Video>
        get() = dao.queryMediaTitles(MediaDao.buildTrackQuery(queryArgs))

    /**
     * The base SELECT keeps only Media rows with Type=1, then appendFilters adds the query
     * argument conditions. Each row yields its column's first character, so "Zoo" gives "Z".
     */
    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex { column ->
            dao.queryForList(
                MediaDao.appendFilters("SELECT substr($column,1,1) FROM Media WHERE Type=1", queryArgs)
            )
        }
}
