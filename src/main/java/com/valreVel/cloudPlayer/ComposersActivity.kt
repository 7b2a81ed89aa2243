/*
 * Runs a drill-down browser that goes from composers to a composer's albums and then to one album.
 * It also opens a composer's songs through onUriOpened. Each level is a fragment looked up by tag
 * and reused if it exists. It is configured with arguments, replaced into main_container and
 * pushed on the back stack, so Back returns to the previous level. Click handlers wait
 * PAGE_ANIMATION_DELAY on the main thread before navigating. Fragments restored after recreation
 * do not keep these lambdas, so onCreate attaches them again.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.appcompat.widget.SearchView
import com.valreVel.androidPlayer.R
import com.valreVel.db.models.AlbumInfo
import com.valreVel.db.models.ComposerInfo

class ComposersActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
    private val composerClickListener = { item: ComposerInfo ->
        postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
            showAlbumsFragment(item.id, item.composer.name)
        }
    }
    private val albumClickListener: (AlbumInfo) -> Unit = { item ->
        postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
            showAlbumFragment(
                item.id,
                item.album.name,
                item.sortName?.let {
                    "file://$it"
                }
            )
        }
    }

    private fun showAlbumFragment(
        itemId: Long,
        title: String,
        artworkUriString: String?
    ) {
        val fragmentManager = supportFragmentManager
        // This requires the albums fragment to be registered under ALBUMS_FRAGMENT_TAG with
        // composerId set. Otherwise the cast or the !! throws. Within this class,
        // albumClickListener is only given to that fragment, and showAlbumsFragment sets its
        // composerId.
        val composerId = (fragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as NextGenAlbumsFragment)
            .composerId!!
        // An AlbumFragment already held by the manager is reused and gets new arguments, so there
        // is no second instance under the same tag.
        var fragment: AlbumFragment? = (fragmentManager.findFragmentByTag(
            ALBUM_FRAGMENT_TAG
        ) as? AlbumFragment)
        if (fragment == null) {
            fragment = AlbumFragment()
        }
        fragment.setAlbumArgs(
            itemId,
            -1L,
            composerId,
            title,
            artworkUriString
        )
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment, ALBUM_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        // commit throws IllegalStateException once the activity has saved its state. The error is
        // logged and the navigation is dropped.
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    fun showAlbumsFragment(itemId: Long, title: String) {
        var localComposers = title
        // MediaStore's unknown marker is replaced with a localized "unknown composer" label for
        // the title.
        if (localComposers == MediaStore.UNKNOWN_STRING) {
            localComposers = getString(R.string.unknown_composer)
        }
        val fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(ALBUMS_FRAGMENT_TAG) as? NextGenAlbumsFragment
        if (fragment == null) {
            fragment = NextGenAlbumsFragment()
        }
        fragment.setOnPlayClick(albumClickListener)
        fragment.composerId = itemId
        fragment.setTitleArg(localComposers)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment, ALBUMS_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Opens the songs list for composer itemId and gives it the same title substitution as the
     * albums screen.
     */
    override fun onUriOpened(
        contentUri: Uri,
        itemId: Long,
        title: String
    ) {
        var localComposers = title
        if (localComposers == MediaStore.UNKNOWN_STRING) {
            localComposers = getString(R.string.unknown_composer)
        }
        val fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(SONGS_FRAGMENT_TAG) as? NextGenSongsFragment
        if (fragment == null) {
            fragment = NextGenSongsFragment()
        }
        fragment.composerId = itemId
        fragment.setTitleArg(localComposers)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment, SONGS_FRAGMENT_TAG)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    override fun getDefaultHeaderOffset(): Int {
        return R.id.nav_composers
    }

    override fun getTitleResId(): Int {
        return R.string.composers
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the composers list is added without a back-stack entry, so it is the
        // root screen. After recreation, the fragments found by tag get their click listeners
        // back.
        if (savedInstanceState == null) {
            val fragment = NextGenComposersFragment()
            fragment.setSortListener(composerClickListener)
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.main_container,
                    fragment,
                    COMPOSERS_FRAGMENT_TAG
                )
                .commit()
        } else {
            (supportFragmentManager.findFragmentByTag(
                COMPOSERS_FRAGMENT_TAG
            ) as? NextGenComposersFragment)?.setSortListener(composerClickListener)
            (supportFragmentManager.findFragmentByTag(
                ALBUMS_FRAGMENT_TAG
            ) as? NextGenAlbumsFragment)?.setOnPlayClick(albumClickListener)
        }
    }

    companion object {
        private const val TAG = "ComposersActivity"
        private const val ALBUM_FRAGMENT_TAG = "AlbumFragment"
        private const val SONGS_FRAGMENT_TAG = "SongsFragment"
        private const val ALBUMS_FRAGMENT_TAG = "AlbumsFragment"
        private const val COMPOSERS_FRAGMENT_TAG = "ComposersFragment"
    }
}
