/*
 * Builds the browsable song list: a QueryArgs takes the download-only setting and the optional
 * search text, with no sort order set. Each row of the base media query becomes a media item.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.MediaDao

/** Used by AudioPlayerHelper to get song tree */
internal suspend fun loadSongItems(context: Context, query: String?): List<MediaBrowserCompat.MediaItem> {
    val dao = MediaDatabase.get(context).mediaDao()
    val q = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(context)
        this.query = query
    }
    val list = dao.queryMediaInfoList(MediaDao.buildBaseQuery(q))

    val max = ArtworkUtils.getMediumArtworkSize(context)
    val defaultArtworkUri = AudioPlayerHelper.getResourceUri(
        context, R.drawable.default_album_artwork_2x
    )
    // Every item gets the fixed path ["__SONGS__"]. The last argument is "Songs" only when a query
    // was given.
    return list.map { mi ->
        AudioPlayerHelper.songMediaItem(
            mi, arrayOf("__SONGS__"), defaultArtworkUri, max, query?.let { "Songs" }
        )
    }
}
