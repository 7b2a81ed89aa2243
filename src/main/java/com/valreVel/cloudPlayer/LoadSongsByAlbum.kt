/*
 * Returns the songs of one album as raw Song rows, filtered by the download-only setting and
 * ordered by track number rather than by any saved sort preference.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.Song

/**
 * Used by AudioPlayerHelper to get songs by album.
 * @param hierarchy [rootPath, albumId]
 */
internal suspend fun loadSongsByAlbum(helper: AudioPlayerHelper, hierarchy: Array<String>): List<Song> {
    val dao = MediaDatabase.get(helper.context).mediaDao()
    val q = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(helper.context)
        // The second hierarchy entry must exist and parse as a Long; for example, [root, "7"]
        // gives albumId 7.
        albumId = hierarchy[1].toLong()
        orderBy = "TrackNumber ASC"
    }
    return dao.queryMediaInfoList(MediaDao.buildBaseQuery(q))
}
