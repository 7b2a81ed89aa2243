/*
 * Supplies genre lists for the current query arguments, both as a paged stream and as one-shot
 * lists of items, ids and initials for a section index. Each emission of queryArgsFlow builds a
 * new genre query and a new Pager over Room paging sources. cachedIn keeps the latest paging data
 * in viewModelScope, so collectors that re-subscribe share it. buildSortOrder turns a sort code
 * and a reverse flag into an SQL ordering fragment.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import com.valreVel.db.dao.GenreDao
import com.valreVel.db.models.GenreInfo
import com.valreVel.util.ContentUtils
import kotlinx.coroutines.flow.flatMapLatest

class GenresViewModel(app: Application) : BaseViewModel<GenreInfo>(app) {
    companion object {
        fun buildSortOrder(sortInfo: Pair<Int, Boolean>?): String {
            // A null sortInfo means code 0, ascending by name. Any code other than 0, 6, 7 or 8
            // throws.
            val (sortOrder, reverse) = sortInfo ?: Pair(0, false)
            val baseOrder = when (sortOrder) {
                0 ->  "Genres.SortName ${collation}"
                6 -> "Genres.DateAdded DESC"
                7 -> "AlbumCount DESC"
                8 -> "MediaCount DESC"
                else -> throw IllegalStateException("unhandled sorting value: $sortOrder")
            }
            // For (8, true), the order is ContentUtils' reversed form of "MediaCount DESC",
            // followed by ", Genres.SortName" with the collation. The name tie-break is never
            // reversed.
            val order = if (reverse) ContentUtils.reverseSortOrder(baseOrder) else baseOrder
            // Orderings other than by name fall back to the name as a secondary key
            return if (sortOrder != 0)
                "$order, Genres.SortName ${collation}" else order
        }
    }

    private val genreDao = MediaDatabase.get(app).genreDao()

    /**
     * Takes the first character of the given column for each genre; buildSectionIndex uses these
     * initials.
     */
    private fun getGenresByInitial(column: String): List<String> =
        genreDao.queryForList(GenreDao.buildColumnQuery("substr($column,1,1)", queryArgs))

    override val ids: List<Long> get() =
        genreDao.queryForItems(GenreDao.buildColumnQuery("Genres._id", queryArgs))

    override val items: List<GenreInfo> get() =
        genreDao.getGenreInfos(GenreDao.buildGenreQuery(queryArgs))

    private val genresFlow = queryArgsFlow
        .flatMapLatest { queryArgs ->
            val query = GenreDao.buildGenreQuery(queryArgs)

            // pagingSourceFactory runs again on each invalidation and reuses the query built for
            // these arguments.
            Pager(
                PagingConfig(
                    pageSize = 50,
                    enablePlaceholders = true,
                ),
                pagingSourceFactory = {
                    genreDao.getGenrePagingSource(query)
                }
            ).flow
        }.cachedIn(viewModelScope)

    override val sectionIndex: HashMap<Int, String>?
        get() = buildSectionIndex(::getGenresByInitial)

    val pagedGenres get() = genresFlow
}
