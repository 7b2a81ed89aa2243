/*
 * Loads the collection list, ordered and filtered by the current settings, and attaches stats to
 * each entry before returning it.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import com.valreVel.db.PlaylistsViewModel
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.CollectionDao
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.CollectionInfo

internal suspend fun loadCollectionInfos(helper: AudioPlayerHelper): List<CollectionInfo> {
    val collectionsDAO = MediaDatabase.get(helper.context).collectionDao()
    val mediaDao = MediaDatabase.get(helper.context).mediaDao()
    val collectionMediaDao = MediaDatabase.get(helper.context).collectionMediaDao()

    // Only downloaded items are queried when the downloaded-only setting is on; sort order comes
    // from the playlists view model.
    val queryArgs = QueryArgs().apply {
        offlineOnly = SettingsUtils.isDownloadedOnly(helper.context)
        orderBy = PlaylistsViewModel.Companion.sortOrder()
    }
    val collections = collectionsDAO.queryCollections(CollectionDao.buildQuery(queryArgs))

    // Built-in collections (negative ids) take their stats from the media table
    collections.forEach {
        val id = it.id
        // For example, id -2 gets stats counted since MediaDao's recent cutoff, while a positive
        // id such as 7 falls through to collectionMediaDao.getStats(7).
        it.stats = when (id) {
            -2L -> mediaDao.getStatsSince(MediaDao.getRecentCutoffMillis())
            -3L -> mediaDao.getMostPlayedStats()
            -4L -> mediaDao.getTopRatedStats()
            else -> collectionMediaDao.getStats(it.id)
        }
    }

    // Stats are written onto the queried objects themselves, so callers receive the same list with
    // stats filled in.
    return collections
}
