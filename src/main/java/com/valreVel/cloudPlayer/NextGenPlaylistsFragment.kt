/*
 * Shows playlists (collections) as a list or grid, with the layout choice stored in App.prefs and
 * data collected from an activity-scoped PlaylistsViewModel. A floating plus button opens the
 * new-playlist dialog, and tapping a playlist plays it, passing flag 4 for pinned collections.
 * List-mode view holders load each collection's stats in the background on first bind, cache them
 * on the item and fill the subtitle. Grid-mode holders hide the subtitle. An upsell layout
 * replaces the normal one when shouldShowUpsell says so.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayer.R
import com.valreVel.db.ItemDiffer
import com.valreVel.db.MediaDatabase
import com.valreVel.db.PlaylistsViewModel
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.CollectionInfo
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NextGenPlaylistsFragment : NextGenFragment<CollectionInfo, NextGenPlaylistsFragment.PlaylistViewHolder, PlaylistsViewModel>() {
    override val selectionStringRes = R.plurals.Nplaylists
    /**
     * Stored in App.prefs, so the list/grid choice is shared by every instance of this screen.
     */
    override fun isListView(): Boolean = App.prefs.isPlaylistsListView()

    override fun setListMode(listMode: Boolean) {
        App.prefs.setPlaylistsListView(listMode)
    }
    /**
     * Inflated as the floating action button; its click goes to fabClickListener below.
     */
    override val fabLayout: Int? = R.layout.fab_plus
    /**
     * The cast assumes the host is a BasePlayerActivity; null is passed to showNewPlaylistDialog.
     */
    override val fabClickListener: () -> Unit = { (activity as BasePlayerActivity).showNewPlaylistDialog(null) }
    var sortListener: SortListener<CollectionInfo>? = null
    override val adapterCallback get() = sortListener
    override val itemClickListener: (CollectionInfo) -> Unit = { item ->
        playUri(getContentUri(), item.id, item.collection.name, null,
            if (item.collection.pinned == true) 4 else 0)
    }

    /**
     * When shouldShowUpsell is true, the upsell layout is used instead of the base class's layout.
     */
    override fun getLayoutResId(context: Context): Int {
        if (shouldShowUpsell(context)) {
            return R.layout.recycler_view_upsell
        }
        return super.getLayoutResId(context)
    }

    /**
     * Computed once when the fragment is built, so it does not follow later changes to sortValue
     * or sortReverse.
     */
    override val queryKey = PlaylistsViewModel.sortOrder()

    override fun getContentUri(): Uri =
        NGMediaStore.Collection.collectionUri

    override fun getSortPrefNameOverride(name: String): String = "Playlists" + name

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs only on a fresh creation, not when restoring state, so artwork for ids -3 and -4 is
        // refreshed once per new screen. The application context is captured so the single-thread
        // work does not hold the activity.
        if (savedInstanceState == null) {
            activity?.let { activity -> activity.applicationContext?.let { appContext ->
                executeOnSingleThread {
                    ArtworkService.updatePlaylistArtwork(appContext, longArrayOf(-3L, -4L))
                } } }
        }
        viewModel = ViewModelProvider(activity as FragmentActivity).get(PlaylistsViewModel::class.java)
        setupCollectors(viewLifecycleOwner.lifecycleScope, (viewModel as PlaylistsViewModel).playlists)

        (viewModel as PlaylistsViewModel).applyQueryArgs {
            query = filter
            orderBy = queryKey
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.playlists, menu)
        // The import entry is hidden while the activity is serving a pick intent; if the host is
        // not a BaseActivity, the entry stays visible.
        val menuItem = menu.findItem(R.id.import_playlists_menu_item)
        if (menuItem != null) {
            val activity = activity as? BaseActivity
            menuItem.isVisible = !(activity != null && activity.isPickIntent)
        }
    }

    override fun createAdapter() = object: BaseAdapter<CollectionInfo, PlaylistViewHolder>(ItemDiffer<CollectionInfo>()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
            return bindClickListeners(PlaylistViewHolder(parent, isListLayout))
        }
    }

    class PlaylistViewHolder(parent: ViewGroup, private val isList: Boolean) : BaseViewHolder<CollectionInfo>(parent, isList) {

        init {
            // The grid layout has no room for stats, so the subtitle is removed from layout
            // entirely.
            if (!isList) {
                subtitleView.visibility = View.GONE
            }
        }

        override fun clearArtwork() {
            // List rows and grid cells use different default artwork sizes.
            setArtworkDrawable(if (isList) ArtworkCache.requireInstance().defaultArtwork2x else ArtworkCache.requireInstance().defaultArtwork)
        }

        override fun bindItem(item: CollectionInfo?) {
            super.bindItem(item)
            val name: String? = item?.collection?.name
            val context = itemView.context
            val appContext = context.applicationContext

            titleView.text = name
            if (isList) {
                // Stats are fetched once per item and stored in item.stats, so a later bind of the
                // same item uses the else branch and makes no database query.
                if (item != null && item.stats == null) {
                    // GlobalScope is not tied to the view's lifecycle. The database reads switch
                    // to ioDispatcher, and the result comes back on Main so the view can be
                    // updated.
                    GlobalScope.launch(Dispatchers.Main) {
                        val stats = withContext(ioDispatcher) {
                            val mediaDao = MediaDatabase.get(appContext!!).mediaDao()
                            val collectionMediaDao =
                                MediaDatabase.get(appContext!!).collectionMediaDao()
                            val id = item.id
                            // Negative ids are built-in collections: -2 covers the recently added, -3
                            // global stats, -4 media stats. Any other id is a regular collection.
                            when (id) {
                                -2L -> mediaDao.getStatsSince(MediaDao.getRecentCutoffMillis())
                                -3L -> mediaDao.getMostPlayedStats()
                                -4L -> mediaDao.getTopRatedStats()
                                else -> {
                                    collectionMediaDao.getStats(item.id)
                                }
                            }
                        }

                        // Cached even if this holder has since been rebound to another item, so
                        // the next bind of this item uses the stored stats.
                        item.stats = stats
                        //check that item wasn't changed
                        if (this@PlaylistViewHolder.item == item) {
                            subtitleView.text =
                                stats.formatSummary(appContext!!)
                        }
                    }
                } else {
                    // Also covers a null item, which clears the subtitle.
                    subtitleView.text = item?.stats?.formatSummary(appContext!!)
                }
            }

            // A null item passes a null remoteId.
            bindArtwork(item?.remoteId)
        }
    }
}
