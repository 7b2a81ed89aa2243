/*
 * Hosts a songs fragment in the main container, creating it on a fresh start and finding it again
 * by its tag after recreation. For pick intents it sets the fragment's adapter callback, which
 * returns the picked song's media URI and title to the caller and finishes.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.SearchView

import com.valreVel.androidPlayer.R
import com.valreVel.db.models.Song
import com.valreVel.providers.NGMediaStore

class SongsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    override fun getDefaultHeaderOffset(): Int {
        if (isPickIntent()) return 0
        return R.id.nav_songs
    }

    override fun supportsMiniPlayer(): Boolean {
        return !isPickIntent()
    }

    override fun getTitleResId(): Int {
        return R.string.songs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val songsFragment: NextGenSongsFragment
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up rather than added a second time.
        if (savedInstanceState == null) {
            songsFragment = NextGenSongsFragment()
            val ft = supportFragmentManager.beginTransaction()
            ft.add(R.id.main_container, songsFragment, "SongsFragment")
            ft.commit()
        } else {
            songsFragment = supportFragmentManager.findFragmentByTag("SongsFragment") as NextGenSongsFragment
        }

        // The callback is set on both paths because the fragment manager recreates the fragment
        // without the lambda.
        if (isPickIntent()) {
            songsFragment.adapterCallback = { song: Song ->
                val resultIntent = Intent()
                resultIntent.data = NGMediaStore.Media.buildMediaUri(song.id)
                resultIntent.putExtra(Intent.EXTRA_TITLE, song.title)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

        }
    }
}
