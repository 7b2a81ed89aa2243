/*
 * Shows the artists library as a paged list or grid and starts playback of an artist when one is
 * tapped. In onActivityCreated the fragment takes the activity-scoped ArtistsViewModel, collects
 * its paged artists into the adapter and sends the current filter, sort order and track-artist
 * flag as query args. The track-artist flag is kept in the fragment arguments, so it decides both
 * which artists the query returns and which content URI playback uses. ArtistViewHolder fills in
 * each row's name, count subtitle and artwork.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayer.R
import com.valreVel.db.ArtistsViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.models.ArtistInfo
import com.valreVel.providers.NGMediaStore

class NextGenArtistsFragment : NextGenFragment<ArtistInfo, NextGenArtistsFragment.ArtistViewHolder, ArtistsViewModel>() {
    companion object {
        const val TRACK_ARTISTS_KEY: String = "QueryTrackArtists"
    }

    /**
     * Exposed to the base class as adapterCallback; it stays null until setSortListener is called.
     */
    private var sortListener: ((ArtistInfo) -> Unit)? = null

    /**
     * Prefixes sort preference names so artist sorting is stored apart from other lists; for
     * example, "Sort" becomes "ArtistsSort".
     */
    override fun getSortPrefNameOverride(name: String): String = "Artists$name"


    override val adapterCallback get() = sortListener

    override fun getSortMenuResId(): Int = R.menu.artists_sort

    /**
     * Uses getContentUri, so a tap plays from the track-artist or album-artist URI to match the
     * current mode.
     */
    override val itemClickListener: (ArtistInfo) -> Unit = { item ->
        playUri(
            getContentUri(),
            item.id,
            item.artist.name, null, item.getCloudFlags()
        )
    }

    override val selectionStringRes get() = R.plurals.Nartists

    /**
     * Recomputed on each read from the current sort value and reverse flag; the view model builds
     * the actual ORDER BY text.
     */
    override val queryKey: String get() =
        ArtistsViewModel.sortOrder(Pair(sortValue, sortReverse))

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so every fragment of that activity that asks the same provider
        // gets this same view model instance.
        viewModel = ViewModelProvider(activity as FragmentActivity)[ArtistsViewModel::class.java]
        // Collection is tied to the view lifecycle, so it stops when the view is destroyed.
        setupCollectors(viewLifecycleOwner.lifecycleScope, (viewModel as ArtistsViewModel).pagedArtists)
        // Load initial query
        viewModel.applyQueryArgs {
            query = filter
            orderBy = queryKey
            queryTrackArtists = isTrackArtists()
        }
    }

    override fun setListMode(value: Boolean) {
        App.prefs.setArtistsListView(value)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.artists, menu)
    }

    /**
     * When the argument is absent this returns false, which selects album artists.
     */
    fun isTrackArtists(): Boolean = getBooleanArg(TRACK_ARTISTS_KEY) ?: false

    override fun createAdapter(): BaseAdapter<ArtistInfo, ArtistViewHolder> =
        object : BaseAdapter<ArtistInfo, ArtistViewHolder>(ItemDiffer()) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder =
                bindClickListeners(ArtistViewHolder(parent, isListLayout))
        }

    override fun isListView() = App.prefs.isArtistsListView()

    class ArtistViewHolder(parent: ViewGroup, private val isList: Boolean) : BaseViewHolder<ArtistInfo>(
        parent, isList
    ) {
        init {
            if (!isList) {
                // Grid cells hide the subtitle, and bindItem writes subtitle text only in list
                // mode.
                subtitleView.visibility = View.GONE
            }
        }

        // List rows reset to the 2x default artist image and grid cells to the normal one.
        override fun clearArtwork() {
            setArtworkDrawable(
                if (isList) ArtworkCache.requireInstance().defaultArtistArtwork2x else ArtworkCache.requireInstance().defaultArtistArtwork
            )
        }

        override fun bindItem(item: ArtistInfo?) {
            super.bindItem(item)
            val context = itemView.context.applicationContext
            // The let is not null-safe, so a null item passes a null name, which does not equal
            // UNKNOWN_STRING, and the title is set to null.
            titleView.text = item?.artist?.name.let { artistName ->
                if (artistName == MediaStore.UNKNOWN_STRING) {
                    // The localized name is cached in the companion, is shared by all holders and
                    // is loaded once from the application context.
                    if (unknownArtistName == null) {
                        unknownArtistName = context.getString(R.string.unknown_artist)
                    }
                    unknownArtistName
                } else {
                    artistName
                }
            }
            if (isList) {
                if (item == null) {
                    // Clears text left over from a recycled row when it has no item.
                    subtitleView.text = null
                }
                // Both blocks write the same view, so when both counts exist the track text
                // replaces the album text. For example, 3 albums and 12 tracks shows the Nsongs
                // string for 12.
                item?.albumCount?.let { numAlbums ->
                    val numAlbumsInt = numAlbums.toInt()
                    val istr = context.resources.getQuantityString(R.plurals.Nalbums, numAlbumsInt)
                    subtitleView.text = String.format(istr, numAlbumsInt)
                }
                item?.trackCount?.let { numTracks ->
                    val numTracksInt = numTracks.toInt()
                    val istr = context.resources.getQuantityString(R.plurals.Nsongs, numTracksInt)
                    subtitleView.text = String.format(istr, numTracksInt)
                }
            }
            // Artwork is looked up by the item's name, and null is passed when there is no item.
            bindArtwork(item?.name)
        }

        companion object {
            private var unknownArtistName: String? = null
        }
    }

    fun setSortListener(sortListener: ((ArtistInfo) -> Unit)?) {
        this.sortListener = sortListener
    }

    fun setTrackArtists(trackArtists: Boolean) {
        putBooleanArg(TRACK_ARTISTS_KEY, trackArtists)
        // Before the fragment is attached, only the argument is stored, and onActivityCreated
        // reads it later through isTrackArtists.
        if (activity != null) {
            viewModel.applyQueryArgs { queryTrackArtists = trackArtists }
        }
    }

    /**
     * true selects the URI for track artists and false the URI for album artists.
     */
    override fun getContentUri(): Uri =
        if (isTrackArtists())
            NGMediaStore.Artist.artistUri
        else
            NGMediaStore.Artist.albumArtistUri

}
