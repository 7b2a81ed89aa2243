/*
 * Shows the composers library as a paged list or grid and starts playback of a composer when one
 * is tapped. It follows the artists screen: it takes the activity-scoped ComposersViewModel,
 * collects its paged composers and sends the filter and sort key as the first query. Unlike the
 * artists screen, it builds the SQL ORDER BY text itself in queryKey. The list/grid choice is kept
 * only in an in-memory field, so each new fragment instance starts in list mode.
 * ComposerViewHolder shows the name and an albums-with-songs subtitle and binds no artwork.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayer.R
import com.valreVel.db.BaseViewModel
import com.valreVel.db.ComposersViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.models.ComposerInfo
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.ContentUtils

class NextGenComposersFragment : NextGenFragment<ComposerInfo, NextGenComposersFragment.ComposerViewHolder, ComposersViewModel>() {
    private var sortListener: ((ComposerInfo) -> Unit)? = null

    /**
     * For example, "Sort" becomes "ComposersSort", which keeps composer sort preferences separate.
     */
    override fun getSortPrefNameOverride(name: String) = "Composers$name"
    /**
     * Starts true and is updated only through setListMode. isListView returns it, and it is never
     * saved to preferences.
     */
    private var reversible = true

    override val adapterCallback get() = sortListener

    override fun getSortMenuResId(): Int = R.menu.composers_sort

    /**
     * Plays from composerUri, using the composer's id and name along with its cloud flags.
     */
    override val itemClickListener: (ComposerInfo) -> Unit = { item ->
        playUri(
            getContentUri(),
            item.id,
            item.composer.name, null, item.getCloudFlags()
        )
    }

    override val selectionStringRes get() = R.plurals.Ncomposers

    override fun setListMode(value: Boolean) {
        reversible = value
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(activity as FragmentActivity)[ComposersViewModel::class.java]
        // The pager collection is tied to the view lifecycle scope.
        setupCollectors(viewLifecycleOwner.lifecycleScope, (viewModel as ComposersViewModel).pagedComposers)
        // Load initial query
        viewModel.applyQueryArgs {
            query = filter
            orderBy = queryKey
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.composers, menu)
    }

    /**
     * Only sort values 0, 6, 7 and 8 are mapped. For example, value 7 with reverse set reverses
     * "AlbumCount DESC" and then adds the name tie-break, while value 0 sorts by name alone.
     */
    override val queryKey: String get() {
        var sortKey = when (sortValue) {
            0 -> {
                "Composers.SortName ${BaseViewModel.collation}"
            }
            6 -> {
                "Composers.DateAdded DESC"
            }
            7 -> {
                "AlbumCount DESC"
            }
            8 -> {
                "MediaCount DESC"
            }
            else -> {
                // Any other sort value throws. onActivityCreated reads queryKey, so an unmapped
                // value fails as soon as the view is set up.
                throw IllegalStateException("unhandled sorting value: $sortValue")
            }
        }
        // Handle reversing the order
        if (sortReverse) {
            sortKey = ContentUtils.reverseSortOrder(sortKey)
        }
        // Add secondary sort by name
        if (sortValue != 0) {
            // The tie-break is added after the reversal, so composers with equal counts or dates
            // always stay in forward collated name order.
            sortKey += ", Composers.SortName ${BaseViewModel.collation}"

        }
        return sortKey
    }

    override fun isListView() = reversible

    override fun createAdapter(): BaseAdapter<ComposerInfo, ComposerViewHolder> =
        object : BaseAdapter<ComposerInfo, ComposerViewHolder>(ItemDiffer()) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComposerViewHolder =
                bindClickListeners(ComposerViewHolder(parent, isListLayout))
        }

    /**
     * Passes false as the third argument to the base holder, which the artist holder does not do.
     */
    class ComposerViewHolder(parent: ViewGroup, isList: Boolean) : BaseViewHolder<ComposerInfo>(
        parent, isList, false
    ) {

        override fun bindItem(item: ComposerInfo?) {
            super.bindItem(item)
            // As in the artist holder, the let is not null-safe, so a null item sets a null title.
            titleView.text = item?.composer?.name.let { composerName ->
                if (composerName == MediaStore.UNKNOWN_STRING) {
                    // The cached name lives in the companion and is shared across all composer
                    // holders.
                    if (unknownComposerName == null) {
                        unknownComposerName = itemView.context.getString(R.string.unknown_composer)
                    }
                    unknownComposerName
                } else {
                    composerName
                }
            }
            val context = itemView.context.applicationContext
            val numAlbums = item?.let {
                val numAlbumsInt = it.albumCount
                // The count is passed as a format argument, so the plural string comes back
                // already filled in. For example, 2 albums and 15 songs gives the Nalbums text for
                // 2 followed by the Nsongs text for 15 in parentheses.
                context.resources.getQuantityString(R.plurals.Nalbums, numAlbumsInt, numAlbumsInt)
            }
            val numTracks = item?.let {
                val numTracksInt = it.songCount
                context.resources.getQuantityString(R.plurals.Nsongs, numTracksInt, numTracksInt)
            }
            // A null item clears the subtitle so a recycled row shows no old counts.
            subtitleView.text = if (item != null)
                "$numAlbums ($numTracks)"
            else
                null

        }

        companion object {
            private var unknownComposerName: String? = null
        }
    }

    fun setSortListener(sortListener: ((ComposerInfo) -> Unit)?) {
        this.sortListener = sortListener
    }

    override fun getContentUri(): Uri = NGMediaStore.Composer.composerUri
}
