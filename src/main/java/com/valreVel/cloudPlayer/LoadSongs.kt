/*
 * Runs the base media query built from queryArgs, with its flag set to true, on the app's media
 * database and returns the songs.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.Song

suspend fun AudioPlayerHelper.loadSongs(queryArgs: QueryArgs) : List<Song> {
    return MediaDatabase.get(context).mediaDao()
        .queryMediaInfoList(MediaDao.buildBaseQuery(queryArgs, true))
}
