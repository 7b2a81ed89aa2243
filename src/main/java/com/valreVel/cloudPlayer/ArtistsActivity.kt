/*
 * Player screen for artists that replaces the action bar title with a list-navigation spinner
 * while the back stack is empty. The spinner position is saved in App.prefs and switches the
 * artists fragment between track artists (position 1) and the other list (position 0). Tapping an
 * artist opens its albums or its songs, and tapping an album in that list opens it. Each step
 * replaces the main container and adds a back-stack entry. On recreation the restored fragments
 * are found by tag and given this instance's click handlers again.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.compose.runtime.internal.StabilityInferred
import com.valreVel.androidPlayer.R
import com.valreVel.db.models.AlbumInfo
import com.valreVel.db.models.ArtistInfo

@StabilityInferred(parameters = 8)
class ArtistsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
  /**
   * Built on the first spinner display and reused on later ones.
   */
  private var spinnerAdapter: ArrayAdapter<CharSequence?>? = null

  override fun refreshNavigationState() {
    super.refreshNavigationState()
    // At the root the bar updates at once; otherwise the update is posted, so isBackStackEmpty is
    // read again when it runs.
    if (isBackStackEmpty) {
      updateActionBar()
    } else {
      postToMain { updateActionBar() }
    }
  }

  private fun updateActionBar() {
    // Spinner mode only at the root; deeper screens show the normal title.
    val showSpinner = isBackStackEmpty
    val actionBar = supportActionBar!!
    actionBar.setDisplayShowTitleEnabled(!showSpinner)
    actionBar.setNavigationMode(if (showSpinner) ActionBar.NAVIGATION_MODE_LIST else ActionBar.NAVIGATION_MODE_STANDARD)

    if (showSpinner) {
      if (spinnerAdapter == null) {
        val actionBar1 = supportActionBar!!
        spinnerAdapter = ArrayAdapter.createFromResource(
          actionBar1.themedContext, R.array.artist_types, R.layout.spinner_item
        )
        spinnerAdapter!!.setDropDownViewResource(R.layout.spinner_item_dropdown)
      }
      actionBar.setListNavigationCallbacks(spinnerAdapter, navigationListener)
      val f = supportFragmentManager.findFragmentByTag("ArtistsFragment") as? NextGenArtistsFragment
      // Takes the live fragment's mode when found, else the saved preference; either way 1 means
      // track artists and 0 the other list.
      actionBar.setSelectedNavigationItem(if (f != null) (if (f.isTrackArtists()) 1 else 0) else (if (App.prefs.isNavigationItemOne()) 1 else 0))
    }
  }

  /**
   * Saves the choice first, so it persists even when no artists fragment is found.
   */
  private val navigationListener = ActionBar.OnNavigationListener { itemPosition: Int, itemId: Long ->
    val fm = supportFragmentManager
    val f = fm.findFragmentByTag("ArtistsFragment") as? NextGenArtistsFragment
    App.prefs.setNavigationItem(itemPosition == 1)
    if (f != null) {
      f.setTrackArtists(itemPosition == 1)
    }
    true
  }

  /**
   * Unlike AlbumsActivity.openAlbum, this always replaces, even if the fragment is already added,
   * and leaves the bottom sheet as it is.
   */
  private fun openAlbum2(itemId: Long, itemName: String, albumArtworkUri: String?) {
    val fm = supportFragmentManager
    var albumFragment = fm.findFragmentByTag("AlbumFragment") as? AlbumFragment
    if (albumFragment == null) {
      albumFragment = AlbumFragment()
    }
    albumFragment.setAlbumArgs(itemId, itemName, albumArtworkUri)
    val ft = fm.beginTransaction()
    ft.replace(R.id.main_container, albumFragment, "AlbumFragment")
    ft.addToBackStack(null)
    try {
      ft.commit()
    } catch (ex: IllegalStateException) {
      Log.e("ArtistsActivity", "commit error", ex)
    }
  }

  private fun showItemFragment(itemId: Long, itemName: String?, showAlbums: Boolean?) {
    var itemName = itemName
    setBottomSheetExpanded(false, true)

    // The literal "<unknown>" name is shown as the localized unknown-artist string instead.
    if (itemName == "<unknown>") {
      itemName = getString(R.string.unknown_artist)
    }
    // Throws here if no name was given.
    itemName!!
    val fm = supportFragmentManager
    val ft = fm.beginTransaction()
    // A null showAlbums takes the songs branch, the same as false.
    if (showAlbums == true) {
      var fragment = fm.findFragmentByTag("AlbumsFragment") as? NextGenAlbumsFragment
      if (fragment == null) {
        fragment = NextGenAlbumsFragment()
      }
      // Album taps in this list go through onAlbumClick and then openAlbum2.
      fragment.setOnPlayClick(onAlbumClick)

      fragment.artistId = itemId
      fragment.setTitleArg(itemName)
      ft.replace(R.id.main_container, fragment, "AlbumsFragment")
    } else {
      var fragment = fm.findFragmentByTag("SongsFragment") as? NextGenSongsFragment
      if (fragment == null) {
        fragment = NextGenSongsFragment()
      }
      fragment.artistId = itemId
      fragment.setTitleArg(itemName)
      ft.replace(R.id.main_container, fragment, "SongsFragment")
    }

    // As in AlbumsActivity, a commit that throws IllegalStateException is only logged.
    ft.addToBackStack(null)
    try {
      ft.commit()
    } catch (ex: IllegalStateException) {
      Log.e("ArtistsActivity", "commit error", ex)
    }
  }

  override fun getDefaultHeaderOffset(): Int {
    return R.id.nav_artists
  }

  override fun openArtist(artistId: Long, artistName: String) {
    // Artists opened from elsewhere always show their songs.
    showItemFragment(artistId, artistName, false)
  }

  override fun getTitleResId(): Int {
    return R.string.artists
  }

  /**
   * Runs after PAGE_ANIMATION_DELAY and reads artistsFragment at that point. It shows albums when
   * that fragment is not in track-artist mode and songs otherwise.
   */
  private val onArtistClick: (ArtistInfo) -> Unit = { item ->
    postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
      showItemFragment(item.id, item.artist.name, !artistsFragment.isTrackArtists())
    }
  }

  private val onAlbumClick: (AlbumInfo) -> Unit = { item ->
    postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
      val artworkPath = item.sortName
      openAlbum2(item.id, item.album.name, if (artworkPath != null) "file://$artworkPath" else null)
    }
  }

  /**
   * Assigned in both onCreate branches, before updateActionBar and the click handlers can read it.
   */
  lateinit var artistsFragment: NextGenArtistsFragment
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      artistsFragment = NextGenArtistsFragment().apply {
        val prefs = App.prefs
        setTrackArtists(prefs.isNavigationItemOne())
        setSortListener(onArtistClick)
      }
      // creating the artists fragment
      val ft = supportFragmentManager.beginTransaction()
      ft.add(R.id.main_container, artistsFragment, "ArtistsFragment")
      ft.commit()
      // -1 means no artist was requested; otherwise ArtistName must be present, since !! throws on
      // null.
      val artistId = intent.getLongExtra("ArtistId", -1)
      if (artistId != -1L) {
        val artistName = intent.getStringExtra("ArtistName")
        showItemFragment(artistId, artistName!!, false)
      }
    } else {
      // Hard cast, so this throws if no fragment tagged ArtistsFragment was restored.
      artistsFragment = supportFragmentManager.findFragmentByTag("ArtistsFragment") as NextGenArtistsFragment
      artistsFragment.setSortListener(onArtistClick)

      val albumsFragment = supportFragmentManager.findFragmentByTag("AlbumsFragment") as? NextGenAlbumsFragment
      albumsFragment?.setOnPlayClick(onAlbumClick)
    }
    // Runs on both paths, so the spinner and its selection are set up after recreation too.
    updateActionBar()
  }

  companion object
}
