/*
 * Drives genre browsing inside one container: first the genre list, then a genre's albums, then a
 * single album, with a genre's songs opened through onUriOpened. Genre and album clicks pass
 * through companion handlers, which wait NextGenFragment.PAGE_ANIMATION_DELAY on the main thread
 * before calling showAlbums or showAlbum. Each step looks up an existing fragment by tag and
 * reuses it if found, sets its arguments, and replaces the container with it on the back stack.
 * showAlbum depends on showAlbums having run first, because it reads the genre id back from the
 * albums fragment.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.valreVel.androidPlayer.R
import com.valreVel.db.models.AlbumInfo
import com.valreVel.db.models.GenreInfo

class GenresActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    /**
     * Opens the songs of the genre with this id, showing a "<unknown>" title as the localized
     * unknown-genre string.
     */
    override fun onUriOpened(contentUri: Uri, itemId: Long, title: String) {
        val newGenre = if ("<unknown>" == title) getString(R.string.unknown_genre) else title

        val fm = supportFragmentManager

        //Replace fragment
        val fragment: Fragment? = fm.findFragmentByTag(SONGS_FRAGMENT_TAG)
        // The fragment under the songs tag is reused only if it really is a NextGenSongsFragment;
        // otherwise a new one is made.
        var frag = if(fragment is NextGenSongsFragment) fragment else null
        if (frag == null) {
            frag = NextGenSongsFragment()
        }
        frag.genreId = itemId
        frag.setTitleArg(newGenre)

        val transaction = fm.beginTransaction()

        transaction.replace(R.id.main_container, frag, SONGS_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * These listeners capture this activity instance, which is why onCreate sets them on the
     * fragments again after every recreation.
     */
    val genreClickListener: (GenreInfo) -> Unit = { genre -> onGenreClicked(this, genre) }

    val albumClickListener: (AlbumInfo) -> Unit = { album -> onAlbumClicked(this, album) }

    override fun getDefaultHeaderOffset(): Int {
        return R.id.nav_genres
    }

    override fun getTitleResId(): Int {
        return R.string.genres
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First creation adds the genre list. On recreation the restored fragments are new
        // instances without the listeners, so they are set again, and the is checks skip any
        // fragment that is not present.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager

            val transaction = fm.beginTransaction()

            //Create the genres fragment
            val fragment = NextGenGenresFragment()
            fragment.sortListener = genreClickListener
            transaction.add(R.id.main_container, fragment, GENRES_FRAGMENT_TAG).commit()
        } else {
            val fragment: Fragment? = supportFragmentManager.findFragmentByTag(GENRES_FRAGMENT_TAG)
            val frag: NextGenGenresFragment? = if (fragment is NextGenGenresFragment) fragment else null
            frag?.sortListener = genreClickListener

            val fragment2: Fragment? = supportFragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG)
            val frag2: NextGenAlbumsFragment? = if (fragment2 is NextGenAlbumsFragment) fragment2 else null
            frag2?.setOnPlayClick(albumClickListener)
        }
    }

    fun showAlbums(genreId: Long, title: String?) {
        // title must not be null unless it is the "<unknown>" marker.
        val newTitle = if ("<unknown>" == title) getString(R.string.unknown_genre) else title!!

        val fm = supportFragmentManager
        //Replace the genres fragment with the albums fragment
        val fragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG)
        var frag = if (fragment is NextGenAlbumsFragment) fragment else null
        if (frag == null) {
            frag = NextGenAlbumsFragment()
        }
        frag.setOnPlayClick(albumClickListener)
        frag.genreId = genreId
        frag.setTitleArg(newTitle)

        val transaction = fm.beginTransaction()

        transaction.replace(R.id.main_container, frag, ALBUMS_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    private fun showAlbum(albumId: Long, title: String, artwork: String?) {
        val fm = supportFragmentManager
        // This needs the albums fragment from showAlbums under its tag, with genreId set;
        // otherwise the cast or the !! throws.
        val albumsFragment = fm.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as NextGenAlbumsFragment
        val genreId = albumsFragment.genreId!!

        val fragment: Fragment? = fm.findFragmentByTag(ALBUM_FRAGMENT_TAG)
        var frag: AlbumFragment? = if (fragment is AlbumFragment) fragment else null
        if (frag == null) {
            frag = AlbumFragment()
        }
        // The album page gets the genre id taken from the albums page, together with this album's
        // id, title and artwork source.
        frag.setAlbumArgs(albumId, genreId, -1, title, artwork)

        val transaction = fm.beginTransaction()

        transaction.replace(R.id.main_container, frag, ALBUM_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    companion object {
        private const val TAG = "GenresActivity"

        private const val ALBUM_FRAGMENT_TAG = "AlbumFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val GENRES_FRAGMENT_TAG = "GenresFragment"
        private const val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"

        fun onAlbumClicked(activity: GenresActivity, album: AlbumInfo) {
            // Navigation runs on the main thread after NextGenFragment.PAGE_ANIMATION_DELAY.
            postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
                loadAlbumAndShow(activity, album)
            }
        }

        fun loadAlbumAndShow(activity: GenresActivity, album: AlbumInfo) {
            val albumId = album.id
            val albumName = album.album.name
            val sortName = album.sortName
            val albumArtSource = if (sortName == null) null else "file://$sortName"

            activity.showAlbum(albumId, albumName, albumArtSource)
        }

        /**
         * Uses the same delayed main-thread dispatch as onAlbumClicked and ends in showAlbums with
         * the genre's id and name.
         */
        fun onGenreClicked(activity: GenresActivity, genre: GenreInfo) {
            postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
                loadGenreAndShow(activity, genre)
            }
        }

        fun loadGenreAndShow(activity: GenresActivity, genre: GenreInfo) {
            activity.showAlbums(genre.id, genre.genre.name)
        }
    }
}
