/*
 * Builds a folder query from queryArgs with FolderDao and runs it on the app's media database,
 * returning the matching folder infos.
 */
package com.valreVel.cloudPlayer

import com.valreVel.db.MediaDatabase
import com.valreVel.db.QueryArgs
import com.valreVel.db.dao.FolderDao
import com.valreVel.db.models.FolderInfo

suspend fun AudioPlayerHelper.loadFolders(queryArgs: QueryArgs) : List<FolderInfo> {
    return MediaDatabase.get(context).folderDao()
        .getFolderInfos(FolderDao.buildFolderQuery(queryArgs))
}
