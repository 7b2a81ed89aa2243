/*
 * Builds the browsable genre list: a QueryArgs takes the download-only setting and the saved
 * "Genres" sort order, the genre query runs once, and each row becomes a media item.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import com.valreVel.db.GenresViewModel
import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.GenreDao

/** Used by AudioPlayerHelper to get genre tree */
internal suspend fun loadGenreItems(context: Context): List<MediaBrowserCompat.MediaItem> {
    val dao = MediaDatabase.get(context).genreDao()
    val q = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(context)
        orderBy = GenresViewModel.buildSortOrder(
            App.prefs.getSorting().getSortOrder("Genres")
        )
    }
    val list = dao.getGenreInfos(GenreDao.buildGenreQuery(q))
    // Unlike the album and artist loaders, no search text, artwork size or default artwork is
    // passed here.
    return list.map { gi -> AudioPlayerHelper.genreMediaItem(context, gi) }
}
