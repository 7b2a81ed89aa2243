/*
 * Lists the folders and songs of one folder level, and plays or opens them. In onActivityCreated
 * the fragment picks a FoldersViewModel scope, observes its combinedLiveData through
 * pagingObserver, and hands applyQueryArgs to updateQuery so the model reads the filter, sort
 * order and folder id. The folder id lives in the fragment arguments, written by saveFolderId and
 * read back by folderId each time the query args are applied. Clicks on folders go to the hosting
 * FoldersActivity, and clicks on songs build a play queue. The adapter uses a payload of 1 to
 * redraw only the play indicator.
 */
package com.valreVel.cloudPlayer

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.FoldersViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.BaseModel
import com.valreVel.db.models.FolderInfo
import com.valreVel.db.models.Song
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.StringUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NextGenFoldersFragment : NextGenFragment<BaseModel, NextGenFoldersFragment.FolderViewHolder, FoldersViewModel>() {

    val emptyTextRes = R.plurals.Nitems
    /**
     * Despite its name, this holds list mode: isListView returns it and setListMode overwrites it.
     */
    var sortEnabled = true

    override fun getDefaultSortValue(): Int = 13
    override fun getSortPrefNameOverride(name: String) = "Folders"
    override val adapterCallback get() = ::handleItemClick
    override val fabClickListener = ::launchFabClick
    override fun getSortMenuResId() = R.menu.songs_sort
    override val itemClickListener = ::showItemDetails

    private fun applyQueryArgs(args: QueryArgs) {
        args.query = filter
        args.orderBy = queryKey
        args.folderId = folderId
    }

    val folderId: Long?
        get() = getLongArg(FOLDER_ID_KEY)

    /**
     * Folders are expanded into their media ids through the view model, songs add their own id,
     * and any other item type is skipped. For example, a folder holding 3 media followed by one
     * song gives 4 ids, in adapter order.
     */
    override val allItemIds: Array<Long> get() {
        val idList = ArrayList<Long>()
        for (item in adapter.items) {
            if (item is FolderInfo) {
                idList.addAll((viewModel as FoldersViewModel).getMediaIdsInFolder(item.id))
            } else if (item is Song) {
                idList.add(item.id)
            }
        }
        return idList.toTypedArray()
    }

    override val selectionStringRes get() = emptyTextRes

    /**
     * A folder opens only when the host is a FoldersActivity, after PAGE_ANIMATION_DELAY. A song
     * starts a queue of every song id currently in songLiveData.
     */
    private fun handleItemClick(data: BaseModel) {
        if (data is FolderInfo) {
            val activity = activity as? FoldersActivity ?: return
            postToMainDelayed(PAGE_ANIMATION_DELAY) { openFolderActivity(activity, data) }
        } else if (data is Song) {
            val idList = ArrayList<Long>()
            (viewModel as FoldersViewModel).songLiveData.value?.forEach {
                idList.add(it.id)
            }
            // If the song is missing from songLiveData, or that value is null, indexOf gives -1
            // and that index is passed to the queue unchanged.
            val currentSongIndex = idList.indexOf(data.id)
            val queue = ArrayPlayQueue(idList, currentSongIndex, NGMediaStore.Domain::class.java)
            (activity as? BasePlayerActivity)?.startPlayback(queue, true)
        }
    }

    override fun isListView() = sortEnabled
    override fun setListMode(list: Boolean) {
        sortEnabled = list
    }

    private fun openFolderActivity(
        activity: FoldersActivity,
        data: BaseModel
    ) {
        // The cast holds because handleItemClick calls this only for a FolderInfo.
        activity.showFolder(data as FolderInfo)
    }

    /**
     * The ids are fetched on dbDispatcher and playback starts at index 0. A null result plays
     * nothing.
     */
    private fun launchFabClick() {
        launch {
            val songIds = withContext(dbDispatcher) { viewModel.ids }
            songIds?.let { playAllIds(it.toTypedArray(), 0, true) }
        }
    }

    /**
     * Folders pass the folder URI and their span, while songs pass the media URI and their media
     * flags.
     */
    fun showItemDetails(data: BaseModel) {
        if (data is FolderInfo) {
            playUri(NGMediaStore.Folder.folderUri, data.id, data.folder.name, null, data.getSpan())
        } else if (data is Song) {
            playUri(NGMediaStore.Media.mediaUri, data.id, data.title, null, data.getMediaFlags())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.folders, menu)
    }

    override fun checkCurrentSortItem(menu: Menu) {
        super.checkCurrentSortItem(menu)

        // Of the three sort entries touched here, filename and track number are shown and the
        // original order is hidden.
        menu.findItem(R.id.sort_filename_menu_item)?.isVisible = true
        menu.findItem(R.id.sort_original_menu_item)?.isVisible = false
        menu.findItem(R.id.sort_track_number_menu_item)?.isVisible = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scope the view model to the activity or to this fragment
        val asMain = (activity as BaseActivity).isBackStackEmpty
        val model: FoldersViewModel = if (asMain)
            ViewModelProvider(activity as FragmentActivity).get(FoldersViewModel::class.java)
        else
            ViewModelProvider(this).get(FoldersViewModel::class.java)
        viewModel = model
        val owner: LifecycleOwner = if (asMain) activity as LifecycleOwner else this
        // An activity-scoped model outlives this fragment, so observers left on the activity owner
        // are removed first to avoid registering the same owner more than once.
        model.combinedLiveData.removeObservers(owner)
        model.combinedLiveData.observe(owner, pagingObserver)
        viewModel.updateQuery(::applyQueryArgs)
    }

    /**
     * The songs fragment's sort-order builder is reused, so folder listings sort by the same keys.
     */
    override val queryKey: String
        get() = NextGenSongsFragment.buildSortOrder(sortValue, sortReverse)

    override fun getContentUri(): Uri = NGMediaStore.Media.mediaUri

    override fun createAdapter() =
            object : BaseAdapter<BaseModel, FolderViewHolder>(ItemDiffer<BaseModel>(), false) {
                override fun onBindViewHolder(holder: FolderViewHolder, position: Int, payloads: MutableList<Any>) {
                    // An empty payload list means a full bind. Payload 1 only toggles the play
                    // indicator, and any other payload forces a full bind too. For example, [1]
                    // updates just the indicator, while [1, 2] updates it and then rebinds
                    // everything.
                    var doItem = payloads.isEmpty()
                    if (payloads.isNotEmpty()) {
                        for (p in payloads) {
                            if (p == 1) {
                                val indicate = holder.item is Song && (holder.item as Song).id == selectedId
                                holder.playIndicator?.visibility = if (indicate) View.VISIBLE else View.GONE
                            } else
                                doItem = true
                        }
                    }
                    if (doItem) {
                        super.onBindViewHolder(holder, position, payloads)
                        // The indicator is shown only for the Song whose id equals selectedId.
                        val indicate = holder.item is Song && (holder.item as Song).id == selectedId
                        holder.playIndicator?.visibility = if (indicate) View.VISIBLE else View.GONE
                    }
                }
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                        bindClickListeners(FolderViewHolder(parent, isListLayout))
            }

    class FolderViewHolder(parent: ViewGroup, private val isList: Boolean) : BaseViewHolder<BaseModel>(parent, isList) {

        override fun clearArtwork() = setArtworkDrawable(ArtworkCache.requireInstance().defaultArtwork2x)

        /**
         * For folders, sortOrder and depth are used as the counts for the Nsubfolders and Nsongs
         * plurals. A zero count drops its part, and the ", " separator appears only when both
         * parts are present.
         */
        override fun bindItem(data: BaseModel?) {
            super.bindItem(data)
            if (data is FolderInfo) {
                setArtworkDrawable(folderIcon)
                titleView.text = data.folder.name
                val context = itemView.context
                val subtitle = StringBuilder()
                if (data.sortOrder > 0) {
                    subtitle.append(context.resources.getQuantityString(R.plurals.Nsubfolders, data.sortOrder, data.sortOrder))
                }
                if (data.depth > 0) {
                    if (subtitle.isNotEmpty()) {
                        subtitle.append(", ")
                    }
                    subtitle.append(context.resources.getQuantityString(R.plurals.Nsongs, data.depth, data.depth))
                }
                subtitleView.text = subtitle.toString()
            } else if (data is Song) {
                // Without a file name, the row shows the title and artist, and the unknown-artist
                // marker is replaced by a localized string. With a file name, the row shows it
                // with the formatted size, and a null size leaves the subtitle null.
                if (data.fileName == null) {
                    titleView.text = data.title
                    val artistName = if (data.artistName == MediaStore.UNKNOWN_STRING) {
                        if (unknownArtistText == null) {
                            unknownArtistText = itemView.context.getString(R.string.unknown_artist)
                        }
                        unknownArtistText!!
                    } else {
                        data.artistName
                    }
                    subtitleView.text = artistName
                } else {
                    titleView.text = data.fileName
                    subtitleView.text = data.size?.let { StringUtils.formatFileSize(it.toLong()) }
                }
                bindArtwork(data.artworkPath)
            }
        }

        /**
         * These values are shared by every holder. folderIcon is built once from the first
         * parent's theme, and unknownArtistText is loaded on its first use.
         */
        companion object {
            var folderIcon: Drawable? = null
            var unknownArtistText: String? = null
        }

        init {
            if (folderIcon == null) {
                val context = parent.context
                folderIcon = VectorDrawableCompat.create(context.resources, R.drawable.ic_folder_24dp, context.theme)
            }
        }
    }

    companion object {
        /**
         * This is the argument key under which saveFolderId stores the id and folderId reads it.
         */
        const val FOLDER_ID_KEY = "FolderId"
    }
    /**
     * The new id reaches the query only when applyQueryArgs next runs, for example at the
     * updateQuery call in onActivityCreated.
     */
    fun saveFolderId(folderId: Long?) {
        putLongArg(FOLDER_ID_KEY, folderId)
    }
}
