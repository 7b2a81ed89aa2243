/*
 * Returns the albums of one artist as raw AlbumInfo rows rather than media items, filtered by the
 * download-only setting and sorted by the saved "Albums" order.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.AlbumsViewModel
import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.AlbumDao
import com.valreVel.db.models.AlbumInfo

/**
 * Used by AudioPlayerHelper to get albums by artist.
 * @param hierarchy [rootPath, artistId]
 */
internal suspend fun loadAlbumsByArtist(helper: AudioPlayerHelper, hierarchy: Array<String>): List<AlbumInfo> {
    val dao = MediaDatabase.get(helper.context).albumDao()
    val q = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(helper.context)
        // hierarchy needs at least two entries with a numeric second one, or this line throws; for
        // example, [root, "42"] gives artistId 42.
        artistId = hierarchy[1].toLong()
        orderBy = AlbumsViewModel.sortOrder(
            App.prefs.getSorting().getSortOrder("Albums")
        )
    }
    return dao.queryAlbums(AlbumDao.buildAlbumQuery(q))
}
