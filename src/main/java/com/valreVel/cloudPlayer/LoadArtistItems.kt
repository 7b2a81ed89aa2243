/*
 * Builds the browsable artist list: a QueryArgs gathers the download-only setting, the saved
 * "Artists" sort order and the optional search text. The artist query runs once, and every
 * returned row becomes a media item.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.ArtistsViewModel
import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.ArtistDao

/** Used by AudioPlayerHelper to get artist tree */
internal suspend fun loadArtistItems(context: Context, query: String?): List<MediaBrowserCompat.MediaItem> {
    val dao = MediaDatabase.get(context).artistDao()
    val q = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(context)
        orderBy = ArtistsViewModel.sortOrder(
            App.prefs.getSorting().getSortOrder("Artists")
        )
        this.query = query
    }
    val list = dao.queryArtists(ArtistDao.buildArtistsQuery(q))
    val max = ArtworkUtils.getMediumArtworkSize(context)
    val defaultArtworkUri = AudioPlayerHelper.getResourceUri(
        context, R.drawable.default_artist_artwork
    )
    // The artwork size and the default artist artwork URI are computed once, outside the loop. The
    // last argument is "Artists" only when a search query was given; otherwise it is null.
    return list.map { ai ->
        AudioPlayerHelper.artistMediaItem(context, ai, defaultArtworkUri, max, query?.let { "Artists" })
    }
}
