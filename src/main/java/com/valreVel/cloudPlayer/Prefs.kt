/*
 * Wraps one private SharedPreferences file named from the package name and exposes per-screen
 * list-view flags, a navigation item flag, an artwork retry flag and saved sort orders. Getters
 * fall back to defaults when a key was never written, and each setter writes a single key with
 * apply.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.content.SharedPreferences

// Prefs - shared preferences
class Prefs(private val context: Context) {

    private val prefs = context.getSharedPreferences(getPrefsFileName(context), Context.MODE_PRIVATE)

    private val sorting: Sorting = Sorting()

    fun isAlbumsListView(): Boolean {
        // The list-view flags follow the app-wide list-view default until a flag has been stored
        // for that screen.
        return prefs.getBoolean(KEY_ALBUMS_LIST_VIEW, SettingsUtils.isDefaultToListView(context))
    }

    fun isArtistsListView(): Boolean {
        return prefs.getBoolean(KEY_ARTISTS_LIST_VIEW, SettingsUtils.isDefaultToListView(context))
    }

    fun isPlaylistsListView(): Boolean {
        return prefs.getBoolean(KEY_PLAYLISTS_LIST_VIEW, SettingsUtils.isDefaultToListView(context))
    }

    /**
     * Keeps the package name from its first dot onward, dot included, so a.b.c gives .b.c; a name
     * without a dot is used whole.
     */
    fun getPrefsFileName(context: Context): String {
        var name = context.packageName
        val end = name.indexOf(".")
        if (end != -1) {
            name = name.substring(end)
        }
        return name
    }

    fun isNavigationItemOne(): Boolean {
        // Stored as an int, 1 for true and 0 for false; an unset key reads as false.
        return prefs.getInt(KEY_NAVIGATION_ITEM, 0) == 1
    }

    fun isRetryPendingArtwork(): Boolean {
        return prefs.getBoolean(KEY_RETRY_PENDING_ARTWORK, false)
    }

    fun getSorting(): Sorting {
        return sorting
    }

    fun isVideosListView(): Boolean {
        return prefs.getBoolean(KEY_VIDEOS_LIST_VIEW, SettingsUtils.isDefaultToListView(context))
    }

    fun setAlbumsListView(value: Boolean) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs.edit()
            .putBoolean(KEY_ALBUMS_LIST_VIEW, value)
            .apply()
    }

    fun setArtistsListView(value: Boolean) {
        prefs.edit()
            .putBoolean(KEY_ARTISTS_LIST_VIEW, value)
            .apply()
    }

    fun setPlaylistsListView(value: Boolean) {
        prefs.edit()
            .putBoolean(KEY_PLAYLISTS_LIST_VIEW, value)
            .apply()
    }

    fun setNavigationItem(value: Boolean) {
        prefs.edit()
            .putInt(KEY_NAVIGATION_ITEM, if (value) 1 else 0)
            .apply()
    }

    fun setRetryPendingArtwork(value: Boolean) {
        prefs.edit()
            .putBoolean(KEY_RETRY_PENDING_ARTWORK, value)
            .apply()
    }


    fun setVideosListView(value: Boolean) {
        prefs.edit()
            .putBoolean(KEY_VIDEOS_LIST_VIEW, value)
            .apply()
    }

    private val KEY_ALBUMS_LIST_VIEW = "AlbumsListView"
    private val KEY_ARTISTS_LIST_VIEW = "ArtistsListView"
    private val KEY_VIDEOS_LIST_VIEW = "VideosListView"
    private val KEY_PLAYLISTS_LIST_VIEW = "PlaylistsListView"
    private val KEY_NAVIGATION_ITEM = "NavigationItem"
    private val KEY_RETRY_PENDING_ARTWORK = "RetryPendingArtwork"

    inner class Sorting {

        /**
         * Returns null when the tab has no stored order; otherwise the reverse flag is looked up
         * per order value, so tab Albums with order 2 reads AlbumsSorting-ReverseOrder-2 and
         * defaults to not reversed.
         */
        fun getSortOrder(tab: String): Pair<Int, Boolean>? {
            val key = tab  + "Sorting"
            if (!prefs.contains(key)) return null
            val order = prefs.getInt(key, 0)
            val orderKey = key + "-ReverseOrder-" + order
            val isReverseOrder = prefs.getBoolean(orderKey, false)
            return Pair(order, isReverseOrder)
        }
    }
}
