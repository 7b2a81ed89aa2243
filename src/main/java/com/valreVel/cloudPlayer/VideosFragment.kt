/*
 * Shows videos as a paged list or grid backed by an activity-scoped VideosViewModel.
 * onActivityCreated gets the view model, starts collecting its paging data, and applies the
 * current filter and sort key as query arguments. The adapter builds VideoViewHolders that show
 * title, duration and artwork. Clicking an item opens the video player after a short delay,
 * adapterCallback plays it through playUri, and list or grid mode is read from and saved to app
 * preferences.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.valreVel.androidPlayer.R
import com.valreVel.db.BaseViewModel
import com.valreVel.db.ItemDiffer
import com.valreVel.db.VideosViewModel
import com.valreVel.db.models.Video
import com.valreVel.providers.NGMediaStore

class VideosFragment : NextGenFragment<Video, VideosFragment.VideoViewHolder, VideosViewModel>() {

  override fun getContentUri(): Uri =
    NGMediaStore.Video.videoUri

  override val adapterCallback: (Video) -> Unit = { item ->
    playUri(getContentUri(), item.id, item.title, null, item.getMediaFlags())
  }

  override fun setListMode(mode: Boolean) {
    App.prefs.setVideosListView(mode)
  }

  override val itemClickListener: (Video) -> Unit = { item ->
    val activity = activity as VideosActivity
    activity.uiHandler.postDelayed({
      // The 150 ms wait comes from postDelayed; runDelayed just calls the lambda.
      runDelayed { openPlayer(activity, item) }
    }, 150L)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.videos, menu)
  }

  override val selectionStringRes = R.plurals.Nvideos
  override val queryKey: String
    get() = "Media.SortTitle${BaseViewModel.collation}"

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val activity = this.activity as FragmentActivity
    // Scoping to the activity gives every fragment of that activity the same instance, and it
    // survives fragment recreation.
    viewModel = ViewModelProvider(activity).get(VideosViewModel::class.java)
    setupCollectors(activity.lifecycleScope, (viewModel as VideosViewModel).pagingData)
    viewModel!!.applyQueryArgs {
      query = this@VideosFragment.filter
      orderBy = this@VideosFragment.queryKey
    }
  }

  override val fabLayout: Int?
    get() = selectedSort

  private var selectedSort: Int? = null

  override fun isListView(): Boolean = App.prefs.isVideosListView()

  override fun createAdapter(): BaseAdapter<Video, VideoViewHolder> {
    return object : BaseAdapter<Video, VideoViewHolder>(ItemDiffer()) {
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return bindClickListeners(VideoViewHolder(parent, isListView())) as VideoViewHolder
      }
    }
  }

  class VideoViewHolder(parent: ViewGroup, isList: Boolean) : BaseViewHolder<Video>(parent, isList) {
    init {
      if (!isList) {
        // Grid cells show only the title.
        subtitleView.visibility = View.GONE
      }
    }

    override fun bindItem(item: Video?) {
      super.bindItem(item)
      titleView.text = item?.title
      // Duration is taken as milliseconds: 125000 becomes 125 seconds and formats as "02:05"; a
      // null duration leaves the subtitle empty.
      subtitleView.text = item?.duration?.let { DateUtils.formatElapsedTime(it.toLong() / 1000) }
      bindArtwork(item?.artworkPath)
    }
  }

  companion object {
    private fun openPlayer(activity: VideosActivity, video: Video) {
      val videoUri = NGMediaStore.Media.buildMediaUri(video.id)
      activity.startVideoPlayer(videoUri)
    }

    private fun runDelayed(function: () -> Unit) {
      function()
    }
  }
}
