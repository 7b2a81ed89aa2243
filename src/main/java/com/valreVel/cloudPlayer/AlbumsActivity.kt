/*
 * Player screen for albums. On first creation it adds the album list fragment to the main
 * container and, if the launching intent carries an AlbumId, opens that album at once. openAlbum
 * collapses the bottom sheet, reuses any fragment tagged AlbumFragment or makes a new one, sets
 * its arguments, and swaps it in with a back-stack entry.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.SearchView
import androidx.compose.runtime.internal.StabilityInferred
import com.valreVel.androidPlayer.R

@StabilityInferred(parameters = 8)
open class AlbumsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
  override fun getDefaultHeaderOffset(): Int {
    return R.id.nav_albums
  }

  override fun openAlbum(albumId: Long, albumName: String, artworkUriString: String?) {
    setBottomSheetExpanded(false, true)

    val fm = supportFragmentManager
    var albumFragment = fm.findFragmentByTag("AlbumFragment") as? AlbumFragment
    if (albumFragment == null) {
      albumFragment = AlbumFragment()
    }
    albumFragment.setAlbumArgs(albumId, albumName, artworkUriString)
    // The replace runs only when the fragment is not added. Otherwise only the setAlbumArgs call
    // above applies.
    if (!albumFragment.isAdded) {
      val ft = fm.beginTransaction()
      ft.replace(R.id.main_container, albumFragment, "AlbumFragment")
      ft.addToBackStack(null)
      try {
        // A commit that throws IllegalStateException is logged and dropped, so the album is not
        // shown.
        ft.commit()
      } catch (ex: IllegalStateException) {
        Log.e("AlbumsActivity", "commit error", ex)
      }
    }
  }

  override fun getTitleResId(): Int {
    return R.string.albums
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Skipped on recreation, where the fragment manager restores the fragments it already held.
    if (savedInstanceState == null) {
      // creating the albums fragment
      val ft = supportFragmentManager.beginTransaction()
      ft.add(R.id.main_container, NextGenAlbumsFragment(), "AlbumsFragment")
      ft.commit()
      // -1 means no album was requested; otherwise AlbumName must be present, since !! throws on
      // null.
      val albumId = intent.getLongExtra("AlbumId", -1)
      if (albumId != -1L) {
        val albumName = intent.getStringExtra("AlbumName")
        val albumArtworkUri = intent.getStringExtra("AlbumArtworkUri")
        openAlbum(albumId, albumName!!, albumArtworkUri)
      }
    }
  }

  companion object
}
