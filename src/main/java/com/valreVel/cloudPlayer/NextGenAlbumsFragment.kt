/*
 * Shows a paged list or grid of albums, optionally filtered by composer, artist or genre ids kept
 * in the fragment arguments. onActivityCreated chooses the view model's scope, attaches its paged
 * album flow to the base class collectors, then pushes the sort key and filters into the query.
 * Tapping an item opens the album through playUri on the album content URI. The adapter callback,
 * which setOnPlayClick can replace, plays the album after a page-animation delay. AlbumViewHolder
 * shows a track-count subtitle in list mode; in grid mode on light themes it tints the text from
 * the artwork colour.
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
import com.valreVel.db.AlbumsViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.AlbumInfo
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.GraphicsUtils

class NextGenAlbumsFragment :
    NextGenFragment<AlbumInfo, NextGenAlbumsFragment.AlbumViewHolder, AlbumsViewModel>() {

    /**
     * A var so that setOnPlayClick can swap it; the open action stays fixed.
     */
    private var onPlayClick: (AlbumInfo) -> Unit = { item: AlbumInfo -> playAlbumAsync(item)}
    private val onOpenClick: (AlbumInfo) -> Unit = { item: AlbumInfo ->  openAlbum(item)}

    override fun getSortMenuResId(): Int =
        R.menu.albums_sort
    override val selectionStringRes: Int = R.plurals.Nalbums
    /**
     * Prefixes the preference name so album sort settings are stored apart from other screens,
     * e.g. "Sort" becomes "AlbumsSort".
     */
    override fun getSortPrefNameOverride(name: String) = "Albums$name"

    /**
     * Recomputed on every read from the current sortValue and sortReverse.
     */
    override val queryKey: String
        get() = AlbumsViewModel.sortOrder(Pair(sortValue, sortReverse))

    override fun createAdapter() : BaseAdapter<AlbumInfo, AlbumViewHolder> {
        val differ = ItemDiffer<AlbumInfo>()
        return object : BaseAdapter<AlbumInfo, AlbumViewHolder>(differ) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : AlbumViewHolder {
                val holder = AlbumViewHolder(parent, isListLayout)
                // Cast back to the concrete holder type this adapter is declared with.
                return bindClickListeners(holder) as AlbumViewHolder
            }
        }
    }

    /**
     * Inside apply the receiver is QueryArgs, so the qualified this@ is needed to read the
     * fragment's properties rather than the args' own same-named fields.
     */
    private fun applyQueryArgs(args: QueryArgs) {
        args.apply {
            orderBy = this@NextGenAlbumsFragment.queryKey
            composerId = this@NextGenAlbumsFragment.composerId
            artistId = this@NextGenAlbumsFragment.artistId
            genreId = this@NextGenAlbumsFragment.genreId
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // At the root of the back stack the view model is scoped to the activity and outlives the
        // fragment; otherwise each pushed fragment gets its own view model and query.
        viewModel = if ((activity as BaseActivity).isBackStackEmpty)
            ViewModelProvider(activity as FragmentActivity).get(AlbumsViewModel::class.java)
        else
            ViewModelProvider(this).get(AlbumsViewModel::class.java)
        // Collection is tied to the view lifecycle scope and stops when the view is destroyed.
        setupCollectors(viewLifecycleOwner.lifecycleScope, (viewModel as AlbumsViewModel).pagedAlbums)
        // Runs after the collectors are attached, so the results of the first query are collected.
        viewModel.updateQuery { applyQueryArgs(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.albums, menu)
    }

    override fun isListView() : Boolean = App.prefs.isAlbumsListView()

    override fun setListMode(listMode: Boolean) { App.prefs.setAlbumsListView(listMode) }

    /**
     * Backed by the fragment arguments; applyQueryArgs copies this and the two ids below into the
     * query.
     */
    var composerId: Long?
        get() { return getLongArg(COMPOSER_ID_KEY) }
        set(value) { putLongArg(COMPOSER_ID_KEY, value) }

    var artistId: Long?
        get() { return getLongArg(ARTIST_ID_KEY) }
        set(value) { putLongArg(ARTIST_ID_KEY, value) }

    var genreId: Long?
        get() { return getLongArg(GENRE_ID_KEY) }
        set(value) { putLongArg(GENRE_ID_KEY, value) }

    fun setOnPlayClick(function: (AlbumInfo) -> Unit) {
        onPlayClick = function
    }

    /**
     * Tapping an item opens the album; the adapter callback below plays it instead.
     */
    override val itemClickListener: (AlbumInfo) -> Unit
        get() = onOpenClick

    override val adapterCallback: (AlbumInfo) -> Unit
        get() = onPlayClick

    override fun getContentUri(): Uri =
        NGMediaStore.Album.albumUri

    private fun openAlbum(item: AlbumInfo) {
        playUri(getContentUri(), item.id, item.album.name, null, item.getCloudFlags())
    }

    /**
     * Does nothing when the host is not a BasePlayerActivity; the delay lets the page animation
     * run before playback opens.
     */
    private fun playAlbumAsync(item: AlbumInfo) {
        (activity as? BasePlayerActivity)?.let { activity ->
            postToMainDelayed(PAGE_ANIMATION_DELAY) { playAlbum(activity, item) }
        }
    }

    class AlbumViewHolder(parent: ViewGroup, private val listMode: Boolean) :
        BaseViewHolder<AlbumInfo>(parent, listMode) {
        override fun bindItem(value: AlbumInfo?) {
            super.bindItem(value)
            val context = itemView.context.applicationContext
            // The plain let passes null through: a null item yields a null title, because null
            // never equals UNKNOWN_STRING.
            val albumName = value?.album?.name.let {
                if (it == MediaStore.UNKNOWN_STRING) {
                    // The label is read once from resources and cached in the companion for all
                    // holders.
                    if (unknownAlbumLabel == null) {
                        unknownAlbumLabel = context.getString(R.string.unknown_album)
                    }
                    unknownAlbumLabel
                } else it
            }
            val artist = value?.name.let {
                if (it == MediaStore.UNKNOWN_STRING) {
                    if (unknownArtistLabel == null) {
                        unknownArtistLabel = context.getString(R.string.unknown_artist)
                    }
                    unknownArtistLabel
                } else it
            }
            titleView.text = albumName
            // The album's sortName serves as the artwork cache key.
            val cacheId = value?.sortName
            bindArtwork(cacheId)
            subtitleView.text = if (listMode) {
                if (value != null) {
                    // For example, with artist "Foo" and 12 tracks, the plural text for 12 is
                    // formatted with 12, giving "Foo (12 songs)" if the resource reads "%d songs".
                    val trackCount = value.trackCount
                    "%s (%s)".format(
                        artist,
                        context.resources.getQuantityString(
                            R.plurals.Nsongs,
                            trackCount
                        ).format(trackCount)
                    )
                } else artist
            } else {
                // In grid mode the artwork's vibrant colour is used, falling back to opaque black.
                // Only a light theme applies it: the title gets a darkened copy unless it is
                // black.
                val artworkColor = value?.artworkVibrantColor ?: 0xff000000.toInt()
                // On a dark theme no text colour is set here, so the holder keeps whatever colours
                // it already had.
                if (!SettingsUtils.isDarkTheme(context)) {
                    val textColor = if (artworkColor != 0xff000000.toInt())
                        GraphicsUtils.darken(artworkColor) else artworkColor
                    titleView.setTextColor(textColor)
                    subtitleView.setTextColor(artworkColor)
                }
                artist
            }
        }
        override fun clearArtwork() {
            // List mode uses the 2x default artwork, grid mode the regular one.
            setArtworkDrawable(
                if (listMode) ArtworkCache.requireInstance().defaultArtwork2x
                else ArtworkCache.requireInstance().defaultArtwork
            )
        }
        companion object {
            /**
             * Shared by all album holders and filled lazily by bindItem.
             */
            private var unknownAlbumLabel: String? = null
            private var unknownArtistLabel: String? = null
        }
    }

    companion object {
        private const val COMPOSER_ID_KEY = "ComposerId"
        private const val ARTIST_ID_KEY = "ArtistId"
        private const val GENRE_ID_KEY = "GenreId"
        fun playAlbum(activity: BasePlayerActivity, info: AlbumInfo) {
            activity.openAlbum(
                info.id,
                info.album.name,
                if (info.sortName == null) null else "file://" + info.sortName
            )
        }
    }
}
