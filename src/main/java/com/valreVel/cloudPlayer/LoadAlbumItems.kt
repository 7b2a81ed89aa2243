/*
 * Builds the browsable album list: a QueryArgs gathers the download-only setting, the saved
 * "Albums" sort order and the optional search text. The album query runs once, and every returned
 * row becomes a media item.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.AlbumsViewModel
import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.AlbumDao

/** Used by AudioPlayerHelper to get album tree */
internal suspend fun loadAlbumItems(context: Context, query: String?): List<MediaBrowserCompat.MediaItem> {
    val dao = MediaDatabase.get(context).albumDao()
    val q = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(context)
        orderBy = AlbumsViewModel.sortOrder(
            App.prefs.getSorting().getSortOrder("Albums")
        )
        this.query = query
    }
    val list = dao.queryAlbums(AlbumDao.buildAlbumQuery(q))

    val max = ArtworkUtils.getMediumArtworkSize(context)
    val defaultArtworkUri = AudioPlayerHelper.getResourceUri(
        context, R.drawable.default_album_artwork
    )
    // The artwork size and the default URI are computed once, outside the loop. The last argument
    // is "Albums" only when a search query was given; otherwise it is null.
    return list.map { ai ->
        AudioPlayerHelper.albumMediaItem(context, ai, defaultArtworkUri, max, query?.let { "Albums" })
    }
}
