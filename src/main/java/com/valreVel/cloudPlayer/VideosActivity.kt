/*
 * Hosts the video list: it adds a VideosFragment to the main container, hides the drawer, selects
 * the videos nav entry and disallows the mini player.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import androidx.appcompat.widget.SearchView
import com.valreVel.androidPlayer.R

/**
 * Videos listing activity
 */
class VideosActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

  override fun getDefaultHeaderOffset(): Int {
    return R.id.nav_videos
  }

  override fun getTitleResId(): Int {
    return R.string.videos
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Only on first creation, because on recreation the fragment manager restores the existing
    // fragment.
    if (savedInstanceState == null) {
      showingDrawer = false
      val fm = supportFragmentManager
      fm.beginTransaction()
          .add(R.id.main_container, VideosFragment(), "VideosFragment")
          .commit()
    }
  }

  override fun isMiniPlayerAllowed(): Boolean {
    return false
  }

  companion object
}
