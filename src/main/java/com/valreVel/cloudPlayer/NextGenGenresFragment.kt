/*
 * Shows genres as a paged list or grid whose data comes from a GenresViewModel scoped to the host
 * activity. Tapping a row plays the genre's content URI with the genre id, name and cloud flags.
 * In onActivityCreated the fragment fetches the view model, starts collecting pagedGenres into the
 * adapter, then pushes the current filter and sort key into the query args. Each GenreViewHolder
 * shows the genre name, swapping in a localized label for "<unknown>", plus album and song counts.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayer.R
import com.valreVel.db.GenresViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.models.GenreInfo
import com.valreVel.providers.NGMediaStore

class NextGenGenresFragment : NextGenFragment<GenreInfo, NextGenGenresFragment.GenreViewHolder, GenresViewModel>() {
    override val selectionStringRes = R.plurals.Ngenres
    var sortListener: SortListener<GenreInfo>? = null
    override val adapterCallback get() = sortListener
    override val itemClickListener = { item: GenreInfo ->
        playUri(getContentUri(), item.id, item.genre.name, null, item.getCloudFlags())
    }
    /**
     * Kept only in this field, so each new fragment instance starts in list mode.
     */
    var listView: Boolean = true

    override fun isListView() = listView

    override fun setListMode(listMode: Boolean) {
        listView = listMode
    }

    override fun getContentUri(): Uri =
        NGMediaStore.Genre.genreUri

    override fun getSortMenuResId(): Int =
        R.menu.genres_sort

    /**
     * Rebuilt on every read from sortValue and sortReverse, so a sort change takes effect the next
     * time the key is read.
     */
    override val queryKey: String
        get() = GenresViewModel.buildSortOrder(sortValue to sortReverse)

    override fun getSortPrefNameOverride(name: String): String = "Genres" + name

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so the view model and its paged data survive recreation of this
        // fragment.
        viewModel = ViewModelProvider(activity as FragmentActivity).get(GenresViewModel::class.java)
        setupCollectors(viewLifecycleOwner.lifecycleScope, (viewModel as GenresViewModel).pagedGenres)

        (viewModel as GenresViewModel).applyQueryArgs {
            query = filter
            orderBy = queryKey
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.genres, menu)
    }

    override fun createAdapter() = object: BaseAdapter<GenreInfo, GenreViewHolder>(ItemDiffer<GenreInfo>()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
            return bindClickListeners(GenreViewHolder(parent, isListLayout))
        }
    }

    class GenreViewHolder(parent: ViewGroup, isList: Boolean) : BaseViewHolder<GenreInfo>(parent, isList, false) {

        companion object {
            /**
             * Resolved from the first holder's context and then reused by every holder, so
             * getString runs once per process.
             */
            private var unknownGenreLabel: String? = null
        }

        override fun bindItem(item: GenreInfo?) {
            super.bindItem(item)

            var name: String? = item?.genre?.name
            if (name == "<unknown>") {
                if (unknownGenreLabel == null) {
                    unknownGenreLabel = itemView.context.getString(R.string.unknown_genre)
                }
                name = unknownGenreLabel
            }
            titleView.text = name
            val context = itemView.context.applicationContext
            val albums = item?.let {
                val albums: Int = it.albumCount
                context.resources.getQuantityString(
                    R.plurals.Nalbums,  albums, albums
                )
            }
            val songs = item?.let {
                val songs: Int = it.songCount
                context.resources.getQuantityString(R.plurals.Nsongs,
                    songs, songs)
            }
            // When the plurals give "3 albums" and "12 songs", the subtitle reads "3 albums (12
            // songs)"; a null item clears it.
            subtitleView.text = if (item != null) "$albums ($songs)" else null
        }
    }
}
