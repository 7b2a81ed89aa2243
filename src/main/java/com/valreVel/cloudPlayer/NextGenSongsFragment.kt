/*
 * Shows a paged list of songs, either the whole media library or the members of one collection,
 * and turns taps and the floating button into playback. Fragment arguments (genre, artist,
 * composer and collection ids) decide the content URI, the default sort, the sort preference key
 * and the query that onActivityCreated sends to SongsViewModel. The adapter either rebinds a row
 * fully or, for payload 1, only toggles its play indicator against selectedId. Sorting is an
 * integer code that buildSortOrder turns into an SQL ORDER BY string with a title tiebreaker. Drag
 * reorders are written to the collection's database table off the main thread.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayer.R
import com.valreVel.db.BaseViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.MediaDatabase
import com.valreVel.db.SongsViewModel
import com.valreVel.db.models.Song
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.ContentUtils
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NextGenSongsFragment : NextGenFragment<Song, NextGenSongsFragment.SongViewHolder, SongsViewModel>() {

    override fun createAdapter(): BaseAdapter<Song, SongViewHolder> {
        return object : BaseAdapter<Song, SongViewHolder>(ItemDiffer<Song>()) {

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): SongViewHolder {
                return bindClickListeners(SongViewHolder(parent, isListLayout))
            }

            override fun onBindViewHolder(
                holder: SongViewHolder,
                position: Int,
                payloads: MutableList<Any>
            ) {
                // A bind with no payloads is a full rebind, and so is one carrying any payload
                // other than 1. Payload 1 alone only updates the play indicator and leaves title,
                // subtitle and artwork untouched.
                var fullRebind = payloads.isEmpty()

                if (!payloads.isEmpty()) {
                    for (payload: Any in payloads) {
                        when (payload) {
                            1 -> {
                                val id = holder.item?.resolvedSongId
                                val selected = id == selectedId
                                holder.playIndicator?.visibility = if (selected) View.VISIBLE else View.GONE
                            }
                            else -> {
                                fullRebind = true
                            }
                        }
                    }
                }

                // The indicator is recomputed after the base bind, so a recycled holder does not
                // keep the previous row's indicator state.
                if (fullRebind) {
                    super.onBindViewHolder(holder, position, payloads)
                    val id = holder.item?.resolvedSongId
                    val selected = id == selectedId
                    holder.playIndicator?.visibility = if (selected) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override val selectionStringRes: Int = R.plurals.Nsongs
    
    /**
     * The flag can only be changed through setListMode and is read back through isListView.
     */
    var listView: Boolean = true
        private set

    override fun isListView() = listView

    override fun setListMode(listMode: Boolean) {
        listView = listMode
    }

    override fun getContentUri(): Uri {
        val collectionId = collectionId
        // A non-negative collection id selects that collection's member URI. Null or negative ids,
        // such as the -2, -3 and -4 handled in getDefaultSortValue, fall back to the whole media
        // URI.
        return if (collectionId != null && collectionId >= 0) {
            NGMediaStore.Collection.Members.buildMembersUri(collectionId)
        } else {
            NGMediaStore.Media.mediaUri
        }
    }

    /**
     * Passes drag positions to moveSong and is exposed to the base class through reorderListener.
     */
    private val onItemMove = { fromPosition: Int, toPosition: Int -> moveSong(fromPosition, toPosition) }

    override var adapterCallback: (Song) -> Unit = { song: Song -> onItemClicked(song) }

    private fun onItemClicked(song: Song) {
        // The tap is ignored unless the host is a BasePlayerActivity whose checkPlaybackDataUse
        // accepts the song's media flags.
        val basePlayerActivity = (activity as? BasePlayerActivity) ?: return
        if (!basePlayerActivity.checkPlaybackDataUse(song.getMediaFlags())) {
            return
        }

        launch {
            // The filtered id list is read on ioDispatcher, and the queue then starts at the
            // tapped song's position in that list. If the song's resolved id is missing from the
            // list, indexOf gives -1, and that value is passed to the queue unchanged.
            val ids = withContext(ioDispatcher) {
                (viewModel as SongsViewModel).filteredIds
            }

            val queue = ArrayPlayQueue(ids, ids.indexOf(song.resolvedSongId), NGMediaStore.Domain::class.java)
            basePlayerActivity.startPlayback(queue, true)
        }
    }

    private fun moveSong(fromPosition: Int, toPosition: Int) {
        val context = activity?.applicationContext
        if (context != null) {
            val collectionId = collectionId
            // A move is only saved when a collection id is set. The database write runs through
            // executeOnSingleThread with the application context rather than the activity.
            if (collectionId != null) {
                executeOnSingleThread { context.saveSongPosition(collectionId, fromPosition, toPosition) }
            }
        }
    }

    private fun Context.saveSongPosition(collectionId: Long, fromPosition: Int, toPosition: Int) {
        val mediaDb = MediaDatabase.get(this)
        mediaDb.collectionMediaDao().moveItem(collectionId, fromPosition, toPosition)
    }

    private val onFabClick = { onFabClicked() }

    private fun onFabClicked() {
        launch {
            val ids = withContext(ioDispatcher) {
                (viewModel as SongsViewModel).filteredIds
            }
            // Play-all uses the same filtered id list as a tap, but always starts at index 0.
            playAllIds(ids.toTypedArray(), 0, true)
        }
    }

    private val onItemLongClick = { song: Song -> onItemLongClicked(song) }

    private fun onItemLongClicked(song: Song) {
        // Plays the single item by its own id under the current content URI, which is either the
        // collection member URI or the media URI.
        playUri(getContentUri(), song.id, song.title, null, song.getMediaFlags())
    }

    /**
     * The value is rebuilt from the current sort value and direction each time it is read. For
     * example, sort 5 without reverse gives "Media.PlayCount DESC, Media.SortTitle" followed by
     * the collation.
     */
    override val queryKey: String
        get() = buildSortOrder(sortValue, sortReverse)

    override fun getDefaultSortValue(): Int {
            val collectionId = collectionId
            // Sort values as in buildSortOrder: 10 play order, 6 date added, 5 play count, 4 rating
            if (collectionId != null && collectionId >= 0) {
                return 10
            } else return when (collectionId) {
                -2L -> 6
                -3L -> 5
                -4L -> 4
                else -> super.getDefaultSortValue()
            }
        }

    override fun getSortMenuResId(): Int =
        R.menu.songs_sort

    /**
     * Only the first non-null id is used, checked in the order collection, artist, genre,
     * composer. For example, the name "Order" with artist id 7 and no collection id gives
     * "SongsOrder-ArtistId-7", so each filtered view keeps its own sort preference.
     */
    override fun getSortPrefNameOverride(name: String): String {
        val prefName = "Songs$name"
        val keys = arrayOf(COLLECTION_ID_KEY, ARTIST_ID_KEY, GENRE_ID_KEY, COMPOSER_ID_KEY)
        for (key in keys) {
            val value = getLongArg(key)
            if (value != null) {
                return prefName + String.format(Locale.US, "-%s-%d", key, value)
            }
        }
        return prefName
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the back stack is empty, the model is scoped to the activity. Otherwise it is
        // scoped to this fragment, so a stacked instance keeps its own query state. Collectors are
        // attached before the query arguments are applied.
        val model = if ((activity as BaseActivity).isBackStackEmpty) {
            ViewModelProvider(activity as FragmentActivity).get(SongsViewModel::class.java)
        } else {
            ViewModelProvider(this).get(SongsViewModel::class.java)
        }
        viewModel = model
        setupCollectors(viewLifecycleOwner.lifecycleScope, model.pagingData)
        viewModel.applyQueryArgs {
            query = filter
            orderBy = queryKey
            genreId = this@NextGenSongsFragment.genreId
            artistId = this@NextGenSongsFragment.artistId
            composerId = this@NextGenSongsFragment.composerId
            collectionId = this@NextGenSongsFragment.collectionId
        }
    }

    override val reorderListener: (Int, Int) -> Unit
        get() = onItemMove

    var genreId: Long?
        get() = getLongArg(GENRE_ID_KEY)
        set(value) = putLongArg(GENRE_ID_KEY, value)
    var artistId: Long?
        get() = getLongArg(ARTIST_ID_KEY)
        set(value) = putLongArg(ARTIST_ID_KEY, value)
    var composerId: Long?
        get() = getLongArg(COMPOSER_ID_KEY)
        set(value) = putLongArg(COMPOSER_ID_KEY, value)
    var collectionId: Long?
        get() = getLongArg(COLLECTION_ID_KEY)
        set(value) {
            putLongArg(COLLECTION_ID_KEY, value)
            // A non-negative collection id switches select mode on. A null or negative id switches
            // it off.
            setSelectMode(value != null && value >= 0)
        }

    override val fabClickListener: () -> Unit
        get() = onFabClick

    /**
     * This returns onItemLongClick, which calls playUri for the single song. Taps handled through
     * adapterCallback go to onItemClicked and queue-based playback instead.
     */
    override val itemClickListener: (Song) -> Unit
        get() = onItemLongClick

    override fun checkCurrentSortItem(menu: Menu?) {
        super.checkCurrentSortItem(menu)
        // The original-order sort item is shown only for a non-negative collection id, the same
        // case in which getContentUri queries collection members.
        menu?.findItem(R.id.sort_original_menu_item)?.isVisible = collectionId?.let { it >= 0 } == true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.songs, menu)
    }

    class SongViewHolder(parent: ViewGroup, private val listMode: Boolean) : 
        BaseViewHolder<Song>(parent, listMode) {
        companion object {
            /**
             * The label is kept in the companion object, so it is looked up once through the first
             * holder's context and then shared by every holder.
             */
            private var unknownArtistLabel: String? = null
        }

        override fun bindItem(item: Song?) {
            super.bindItem(item)

            titleView.text = item?.title

            var label = item?.artistName
            // Only the literal artist name "<unknown>" is replaced with the localized label. Null
            // and other names are shown as they are.
            if (label == "<unknown>") {
                if (unknownArtistLabel == null) {
                    val context = itemView.context
                    unknownArtistLabel = context.getString(R.string.unknown_artist)
                }
                label = unknownArtistLabel
            }
            subtitleView.text = label

            bindArtwork(item?.artworkPath)
        }

        override fun clearArtwork() {
            // List rows use the 2x default artwork and grid rows use the plain default artwork.
            setArtworkDrawable(
                if (listMode) ArtworkCache.requireInstance().defaultArtwork2x
                else ArtworkCache.requireInstance().defaultArtwork)
        }

    }

    companion object {
        const val GENRE_ID_KEY = "GenreId"
        const val ARTIST_ID_KEY = "ArtistId"
        const val COMPOSER_ID_KEY = "ComposerId"
        const val COLLECTION_ID_KEY = "CollectionId"
        fun buildSortOrder(sorting: Int, reverse: Boolean): String {
            // Any code not listed here throws IllegalStateException through error(). Code 10
            // orders by Collection_Media.PlayOrder, a column belonging to collection member
            // queries.
            var order = when (sorting) {
                0 -> "Media.SortTitle${BaseViewModel.collation}"
                1 -> "Artists.SortName${BaseViewModel.collation}"
                2 -> "Media.Year DESC"
                3 -> "Media.Duration DESC"
                4 -> "Media.UserRating DESC"
                5 -> "Media.PlayCount DESC"
                6 -> "Media.DateAdded DESC"
                9 -> "Media.TrackNumber ASC"
                10 -> "Collection_Media.PlayOrder"
                13 -> "Media.FileName${BaseViewModel.collation}"
                else -> error("unhandled sorting value: $sorting")
            }
            if (reverse) {
                // The reversal is applied before the tiebreaker is appended, so the title
                // tiebreaker itself is never reversed.
                order = ContentUtils.reverseSortOrder(order)
            }
            // Secondary ordering by title, except where the order is already by title, play order or file name
            val secondary = when (sorting) {
                // These codes already order by title, play order or file name, so no title
                // tiebreaker is added.
                0, 10, 13 -> null
                else -> "Media.SortTitle${BaseViewModel.collation}"
            }
            if (secondary != null) {
                order = "$order, $secondary"
            }
            return order
        }
    }
}
