/*
 * Shows the playlists screen: a playlists fragment sits in the main container, and picking a
 * collection either opens its songs fragment or, for a pick intent, returns the collection's
 * members URI to the caller. Work goes through handleMessage2 message codes. Opening by id alone
 * posts a name lookup, which then posts an open message. Playlist import runs from a provider
 * scan, through a selection dialog and importCheckedPlaylists, then an optional overwrite dialog,
 * and ends in the import message. The two nested dialogs carry the playlist map in their
 * serializable arguments and act only while attached to a PlaylistsActivity.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.util.Pair
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.SearchView

import com.valreVel.androidPlayer.R
import com.valreVel.app.DTAlertDialogFragment
import com.valreVel.db.MediaDatabase
import com.valreVel.db.models.CollectionInfo
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.ContentUtils

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistsActivity : BasePlayerActivityKotlin(), SearchView.OnQueryTextListener  {

    /**
     * Pick mode gets no navigation header item (0), and the normal screen marks the playlists
     * entry.
     */
    override fun getDefaultHeaderOffset(): Int {
        if (isPickIntent()) return 0
        return R.id.nav_playlists
    }

    override fun supportsMiniPlayer(): Boolean {
        return !isPickIntent()
    }

    override fun getTitleResId(): Int {
        return R.string.playlists
    }

    /**
     * Kept as a property so the same lambda can be given to a newly added or a restored playlists
     * fragment; in pick mode it ends the activity with the chosen collection's members URI and
     * name as the result.
     */
    val onCollectionSelected: ((CollectionInfo) -> Unit) = { item ->
        if (isPickIntent()) {
            val resultIntent = Intent()
            resultIntent.data = NGMediaStore.Collection.Members.buildMembersUri(item.id)
            resultIntent.putExtra(Intent.EXTRA_TITLE, item.collection.name)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            // open the playlist's songs after the fragment post delay
            postToMainDelayed(NextGenFragment.PAGE_ANIMATION_DELAY) {
                showSongsFragment(item.id, item.collection.name)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a fresh start adds the fragment and reads the playlist extras, because after
        // recreation the fragment manager restores the fragments itself and adding again would put
        // a second playlists fragment in the container.
        if (savedInstanceState == null) {
            val ft = supportFragmentManager.beginTransaction()
            val frag = NextGenPlaylistsFragment()
            frag.sortListener = onCollectionSelected
            ft.add(R.id.main_container, frag, PLAYLISTS_FRAGMENT_TAG).commit()

            // -1 marks an absent id: an id with a name opens the songs at once, an id alone goes
            // through MSG_LOOKUP_PLAYLIST_NAME, and no id leaves just the list.
            val playlistId = intent.getLongExtra(getPlaylistIdKey(), -1)
            val playlistName = intent.getStringExtra(getPlaylistNameKey())
            if (playlistId != -1L) {
                if (playlistName != null) {
                    showSongsFragment(playlistId, playlistName)
                } else {
                    // look up the playlist name first, then open the playlist
                    postMessageWithObject(MSG_LOOKUP_PLAYLIST_NAME, playlistId)
                }
            }
        } else {
            // re-assign the sort listener so that clicking on playlists returns songs
            val frag = supportFragmentManager.findFragmentByTag(PLAYLISTS_FRAGMENT_TAG) as? NextGenPlaylistsFragment
            frag?.sortListener = onCollectionSelected
        }
    }

    /**
     * Returns true for the four playlist codes and passes every other code to the base handler.
     */
    override fun handleMessage2(msg: Message): Boolean {
        when (msg.what) {
            // This code is handled in two passes: with a null object it scans the provider for
            // playlists and, if there are any, reposts itself with the map; with a map it offers
            // every name in a multi-choice dialog with all of them checked at first.
            REQUEST_IMPORT_PLAYLISTS -> {
                @Suppress("UNCHECKED_CAST")
                var playlists = msg.obj as HashMap<String, ArrayList<String>>?
                if (playlists == null) {
                    playlists = NGMediaProviderUtil.getPlaylists(applicationContext)
                    if (playlists == null || playlists.size == 0) {
                        val toast = Toast.makeText(applicationContext, R.string.no_playlists_found,
                                Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else {
                        postMessageWithFlag(REQUEST_IMPORT_PLAYLISTS, playlists, false)
                    }
                } else {
                    val array = playlists.keys.toTypedArray()
                    val checkedStates = BooleanArray(array.size) { true }
                    val dialog = ImportPlaylistsDialogFragment()
                    dialog.setTitleId(R.string.select_playlists)
                        .setPositiveTextId(R.string.import_action)
                        .setNegativeTextId(R.string.cancel)
                        .putSerializableArg(PLAYLISTS_KEY, playlists)
                        .setMultiChoiceItems(array, checkedStates)
                    dialog.show(supportFragmentManager, "ImportPlaylistsDialog")
                }
            }
            // Imports each name with its path list and counts only those whose import returned
            // more than 0, so with three playlists where one fails the toast uses the form for 2.
            MSG_PLAYLISTS_IMPORTED -> {
                @Suppress("UNCHECKED_CAST")
                val playlists = msg.obj as HashMap<String, ArrayList<String>>
                var count = 0
                val keys = playlists.keys
                for (key in keys) {
                    val paths = playlists[key]
                    if (NGMediaProviderUtil.importPlaylist(applicationContext, key, paths!!.toTypedArray()) > 0) {
                        count++
                    }
                }
                // getQuantityString only picks the plural form, so String.format still has to
                // insert the count into it.
                val format = applicationContext.resources.getQuantityString(R.plurals.Nplaylists_imported, count)
                val result = String.format(format, count)
                val toast = Toast.makeText(applicationContext, result, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            MSG_OPEN_PLAYLIST -> {
                @Suppress("UNCHECKED_CAST")
                val playlist = msg.obj as Pair<Long, String>
                showSongsFragment(playlist.first, playlist.second)
            }
            // Reads the Name column of the collection row, and when no name comes back nothing is
            // opened.
            MSG_LOOKUP_PLAYLIST_NAME -> {
                val playlistId = msg.obj as Long
                val playlistName = ContentUtils.queryStringColumn(applicationContext,
                        NGMediaStore.Collection.buildCollectionUri(playlistId), "Name", null, null, null, null)
                if (playlistName != null) {
                    val playlist = Pair(playlistId, playlistName)
                    postMessageWithObject(MSG_OPEN_PLAYLIST, playlist)
                }
            }
            else -> return super.handleMessage2(msg)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.import_playlists_menu_item) {
            // A null object starts the first, scanning pass of REQUEST_IMPORT_PLAYLISTS.
            postMessageWithFlag(REQUEST_IMPORT_PLAYLISTS, null, true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Takes the map the import dialog was built from and the dialog's checked states, which must
     * line up index for index with the map's key order.
     */
    fun importCheckedPlaylists(playlists: HashMap<String, ArrayList<String>>, checkedStates: BooleanArray) {
        // The keys are copied before the loop so that removing entries does not shift the
        // index-to-name mapping; for names A, B, C checked true, false, true, only B is dropped.
        val names = playlists.keys.toTypedArray()
        for (i in checkedStates.indices) {
            if (!checkedStates[i]) {
                playlists.remove(names[i])
            }
        }
        if (playlists.size == 0) return // nothing to import

        // Collection names are read on the IO dispatcher, and the counting and the dialog then run
        // back in the launching context.
        launch {

            val collectionNames = withContext(ioDispatcher) {
                MediaDatabase.get(applicationContext).collectionDao().getCollectionNames()
            }
            // get conflicts
            var conflicts = 0
            // A conflict is an imported name that a collection already uses; existing A and X with
            // imports A and C give 1 conflict and the single-playlist message.
            for (name in collectionNames) {
                if (playlists.containsKey(name)) {
                    conflicts++
                }
            }
            // If there is any conflict, the user is asked before overwriting and the trimmed map
            // goes to the overwrite dialog; with no conflicts, the import message is posted
            // directly.
            if (conflicts > 0) {
                val resId: Int
                if (conflicts == 1) {
                    resId = R.string.playlist_overwrite_single
                } else {
                    resId = R.string.playlist_overwrite_multi
                }
                val dialog = PlaylistOverwriteDialogFragment()
                dialog.setTitleId(R.string.import_conflict)
                    .setMessageId(resId)
                    .setPositiveTextId(R.string.overwrite)
                    .setNegativeTextId(R.string.cancel)
                    .putSerializableArg(PLAYLISTS_KEY, playlists)
                dialog.show(supportFragmentManager, "PlaylistOverwriteDialog")
            } else {
                postMessageWithFlag(MSG_PLAYLISTS_IMPORTED, playlists, true)
            }
        }
    }

    /**
     * Reuses a songs fragment already registered under its tag, so the same instance receives the
     * new collection id and title.
     */
    fun showSongsFragment(playlistId: Long, playlistName: String) {
        var fragment = supportFragmentManager.findFragmentByTag(SONGS_FRAGMENT_TAG) as? NextGenSongsFragment
        if (fragment == null) {
            fragment = NextGenSongsFragment()
        }
        fragment.collectionId = playlistId
        fragment.setTitleArg(playlistName)
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.main_container, fragment, SONGS_FRAGMENT_TAG)
        // Going back returns to the playlists list that the replace removed.
        ft.addToBackStack(null)
        // commit throws IllegalStateException once the activity state has been saved, which can
        // happen when the delayed call from onCollectionSelected runs late; the error is logged
        // and the songs screen is not shown.
        try {
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * Confirms the selection made in the multi-choice list and passes the map and the checked
     * states to importCheckedPlaylists.
     */
    class ImportPlaylistsDialogFragment : DTAlertDialogFragment() {
        override fun onPositiveClicked() {
            val act = activity as? PlaylistsActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val playlists = getSerializableArg(PLAYLISTS_KEY) as HashMap<String, ArrayList<String>>
            val checkedStates = getCheckedStates2()
            act.importCheckedPlaylists(playlists, checkedStates)
        }
    }

    /**
     * Confirming posts the import message with the map unchanged, conflicting names included.
     */
    class PlaylistOverwriteDialogFragment : DTAlertDialogFragment() {
        override fun onPositiveClicked() {
            val act = activity as? PlaylistsActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val playlists     = getSerializableArg(PLAYLISTS_KEY) as HashMap<String, ArrayList<String>>
            act.postMessageWithFlag(MSG_PLAYLISTS_IMPORTED, playlists, true)
        }
    }

    companion object {

        const val TAG = "PlaylistsActivity"

        const val SONGS_FRAGMENT_TAG = "SongsFragment"
        const val PLAYLISTS_FRAGMENT_TAG = "PlaylistsFragment"

        const val EXTRA_PLAYLIST_ID = "PlaylistId"
        const val EXTRA_PLAYLIST_NAME = "PlaylistName"

        const val PLAYLISTS_KEY = "Playlists"

        /**
         * All four are used as Message.what values in handleMessage2.
         */
        const val REQUEST_IMPORT_PLAYLISTS = 1100
        const val MSG_PLAYLISTS_IMPORTED = 1101
        const val MSG_OPEN_PLAYLIST = 1102
        const val MSG_LOOKUP_PLAYLIST_NAME = 1103

        fun getPlaylistIdKey(): String {
            return EXTRA_PLAYLIST_ID
        }

        fun getPlaylistNameKey(): String {
            return EXTRA_PLAYLIST_NAME
        }
    }
}
