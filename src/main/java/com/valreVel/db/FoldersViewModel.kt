/*
 * Supplies a folder browser with the folders and songs that match the current query arguments,
 * merged into one list. Each change to queryArgsFlow restarts both Room observations through
 * flatMapLatest. combinedLiveData emits the folders followed by the songs, but only after both
 * sources have delivered a value. ids expands each folder into the media ids it contains,
 * recursing through subfolders, and then appends the ids of the songs listed directly.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.valreVel.db.dao.FolderDao
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.BaseModel
import com.valreVel.db.models.FolderInfo
import com.valreVel.db.models.Song
import kotlinx.coroutines.flow.flatMapLatest

class FoldersViewModel(app: Application) : BaseViewModel<BaseModel>(app) {
    private val folderDao = MediaDatabase.get(app).folderDao()
    private val mediaDao = MediaDatabase.get(app).mediaDao()

    private val folderLiveData: LiveData<List<FolderInfo>> =
        queryArgsFlow
            .flatMapLatest { queryArgs -> folderDao.observeFolderInfos(FolderDao.buildFolderQuery(queryArgs)) }
            .asLiveData(viewModelScope.coroutineContext)

    val songLiveData: LiveData<List<Song>> =
        queryArgsFlow
            .flatMapLatest { queryArgs -> mediaDao.observeMedia(MediaDao.buildBaseQuery(queryArgs, true)) }
            .asLiveData(viewModelScope.coroutineContext)

    /**
     * Each source's callback reads the other source's latest value, so nothing is emitted until
     * both have loaded. After that, a change to either source rebuilds the whole list.
     */
    val combinedLiveData = MediatorLiveData<List<BaseModel>>().apply {
        addSource(folderLiveData) { folders ->
            if (folders != null)  {
                songLiveData.value?.let { songs ->
                    value = mutableListOf<BaseModel>().apply {
                        addAll(folders)
                        addAll(songs)
                    }
                }
            }
        }
        addSource(songLiveData) { songs ->
            if (songs != null)  {
                folderLiveData.value?.let { folders ->
                    value = mutableListOf<BaseModel>().apply {
                        addAll(folders)
                        addAll(songs)
                    }
                }
            }
        }
    }

    override val ids: List<Long>
        get() = mutableListOf<Long>().apply {
            // The !! operators throw a NullPointerException if either list has not been delivered
            // yet, so ids and items need both sources loaded first.
            for (folderInfo in folderLiveData.value!!) {
                addAll(getMediaIdsInFolder(folderInfo.id))
            }
            for (song in songLiveData.value!!) {
                add(song.id)
            }
        }

    override val items: List<BaseModel>
        get() = mutableListOf<BaseModel>().apply {
            addAll(folderLiveData.value!!)
            addAll(songLiveData.value!!)
        }

    // Collects media ids in the folder and, recursively, in all of its subfolders
    fun getMediaIdsInFolder(folderId: Long): List<Long> =
        mutableListOf<Long>().apply {
            // Only folderId is replaced, and every other query argument carries over into the
            // nested queries.
            val newQueryArgs = queryArgs.copy(folderId = folderId)
            addAll(mediaDao.queryMediaList(MediaDao.buildIdQuery(newQueryArgs, true)))
            // The recursion stops at folders whose subfolder query returns no ids. Each folder it
            // visits costs one media query and one subfolder query.
            folderDao.getFolderIds(FolderDao.buildColumnQuery("Folders._id", newQueryArgs)).forEach {
                addAll(getMediaIdsInFolder(it))
            }
        }
}
