package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.provider.MediaStore
import android.text.TextUtils
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.GoogleDriveClient
import com.valreVel.storage.OneDriveClient
import com.valreVel.util.CompatUtils
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PathUtils
import java.io.File
import java.util.Locale

class MediaLibraryService : Service(), Handler.Callback {

    lateinit var wakeLock: PowerManager.WakeLock
    lateinit var handlerThread: HandlerThread
    lateinit var handler: Handler

    /**
     * The extension sets are built on first use, not when the service is created.
     */
    private val audioExtensions by lazy { createAudioExtensions() }
    private val allMediaExtensions by lazy { createAllMediaExtensions() }
    private val playlistExtensions by lazy { createPlaylistExtensions() }

    fun importMediaFromFolder(context: Context, dir: File) {
        Log.d(TAG, "importMediaFromFolder: ${dir.path}")
        // get folder source id
        val sourceId = findSourceIdStatic(context, NGMediaStore.SourceType.Local, null) ?: return
        // get all existing local paths (currently just used in a contains() check to skip duplicate imports)
        val dao = MediaDatabase.getInstance(context).mediaDao
        // Both sides are lowercased with Locale.ROOT, here and in scanFolderForMedia, so the
        // contains() check ignores case the same way on every device locale.
        val existingPaths = dao.getLocalPaths(sourceId).map { it.lowercase(Locale.ROOT) }
        // scan for new files
        val newPaths = ArrayList<String>()
        val playlistPaths = ArrayList<String>()
        scanFolderForMedia(context, dir, existingPaths, newPaths, playlistPaths)
        Log.d(TAG, "importMediaFromFolder: found ${newPaths.size} new files")
        val importCount = importLocalFiles(context, newPaths, sourceId)
        // update collection time
        touchCollectionStatic(context, importCount)
        // import new playlists
        if (playlistPaths.isNotEmpty()) {
            val folderIndex = loadFolderIndexStatic(context)
            if (folderIndex != null) {
                for (playlistPath in playlistPaths) {
                    val file = File(playlistPath)
                    // A playlist is skipped when the folder index already has a value equal to its
                    // name without extension, for example "Road.m3u" matches "Road".
                    if (!folderIndex.containsValue(PathUtils.removeExtension(file.name))) {
                        importPlaylist(context, file)
                    }
                }
            }
        }
    }

    fun scanFolderForMedia(context: Context, dir: File, existingPaths: List<String>, newPaths: ArrayList<String>, playlistPaths: ArrayList<String>) {
        try {
            // Returning before recursion means a .nomedia file hides this folder and every folder
            // below it.
            if (!dir.exists() || File(dir, ".nomedia").exists()) {
                return
            }
            // If listFiles() returns null, the !! throws and the catch below logs it. Each
            // recursive call has its own try, so only this directory's subtree is dropped and the
            // parent keeps scanning.
            for (file in dir.listFiles()!!) {
                if (file.isDirectory) {
                    scanFolderForMedia(context, file, existingPaths, newPaths, playlistPaths)
                } else {
					val filename = file.name
					if (isMediaFile(filename)) {
						val path = file.path
						// add new file
						if (!existingPaths.contains(path.lowercase(Locale.ROOT))) {
							newPaths.add(path)
						}
					} else if (isPlaylistFile(filename)) {
						playlistPaths.add(file.path)
					} else {
						Log.d(TAG, "skipping file with invalid extension: ${file.path}")
					}
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "folder traverse error", e)
        }
    }

    fun importGoogleDriveMedia(context: Context, fullScan: Boolean, bypassDataCheck: Boolean): Int {
        val type = NGMediaStore.SourceType.GoogleDrive
        var client = SettingsUtils.getGoogleDriveClient(context)
        val userId = SettingsUtils.getGoogleDriveUserId(context)
        // A stored user id without a client means the account is gone. Its token, user id and
        // source are cleared so a later sign-in starts again from no change token.
        if (client == null) {
            // reset change token if bad
            if (userId != null) {
                SettingsUtils.setGoogleDriveChangeToken(context, userId, null)
                SettingsUtils.setGoogleDriveUserId(context, null)
                removeSource(context, type, userId)
            }
            return 0
        }
        // If no source info exists, 0 is returned before any progress is shown.
        val sii = createSourceImportInfo(context, type, userId) ?: return 0
        var importCount = 0
        showImportProgress(context, type)
        // get change token for incremental import
        val changeToken = SettingsUtils.getGoogleDriveChangeToken(context, userId)
        if (changeToken == null && !fullScan) {
            Log.d(TAG, "$type first time import")
        }
        val newItems = ArrayList<ContentValues>()
		var playlists: ArrayList<GoogleDriveClient.Item>? = null
        val changes = GoogleDriveClient.Changes()
        // A full scan ignores the saved token, so fetching starts from the beginning of the drive.
        changes.changeId = if (fullScan) null else changeToken
        loop@ while (client!!.fetchChanges(changes, getAllExtensions(), sii.existingRemoteIds)) {
            // handle trashed
            deleteRemovedRemoteIds(context, sii, changes.trashedIds)
            // handle added
            for (item in changes.items) {
				// handle playlists
				if (isPlaylistFile(item.mName)) {
					// Playlists are only gathered here. They are imported after all media rows are
					// inserted, so their entries can refer to the new media.
					if (playlists == null) {
						playlists = ArrayList<GoogleDriveClient.Item>()
					}
					playlists.add(item)
					continue
				}
				// Remote ids are compared and stored lowercased, so the id added to
				// existingRemoteIds below makes later pages skip the same item.
				val itemRemoteId = item.mId.lowercase(Locale.ROOT)
				// skip this item if it's already in the collection
				if (sii.existingRemoteIds.contains(itemRemoteId)) {
					continue
				}
				if (isDuplicate(context, item.mName, item.size)) {
					// skip duplicates
					Log.d(TAG, "skipping duplicate from $type: ${item.mName}")
					continue
				}
				// check if client status changed during import
				client = SettingsUtils.getGoogleDriveClient(context)
				if (client == null) {
					break@loop
				}
                // check connection
                if (!bypassDataCheck && !SettingsUtils.canDownloadArtwork(context)) {
                    Log.d(TAG, "aborting $type import because !canUseData")
                    // Nulling the client marks the run as aborted. After the loop, the token is
                    // not saved, the summary log is skipped and playlists are not imported, but
                    // rows already collected are still flushed.
                    client = null
                    break@loop
                }
				// convert google drive item to base item
				val info = ItemInfo(null, item.mName, item.size, null, null, item.mId, changes.getDrivePath(item.parentId))
                // skip banned folders
                if (info.folderPath != null && NGMediaProviderUtil.isFolderBanned(context, info.folderPath!!)) {
                    Log.d(TAG, "skipping banned folder from ${sii.sourceType}: ${info.folderPath}/${info.fileName}")
                    continue
                }
                // get metadata
                if (!fillCloudMetadata(sii.sourceType, info)) {
                    // if no metadata, at least get url
                    info.uri = client!!.getDownloadUri(item.mId)
					if (info.uri == null) {
						Log.e(TAG, "error getting $type uri: ${item.mName}")
						continue
					}
                }
                val newItem = buildImportValues(context, sii, info) ?: continue
                // add to pending list to import
                newItems.add(newItem)
                // remember the remote id so it isn't added again
                sii.existingRemoteIds.add(itemRemoteId)
                // show progress
                showImportProgress(context, type, importCount + newItems.size, 0, info.fileName)
                // flush current batch if necessary
                if (newItems.size > BATCH_SIZE) {
                    importCount += Companion.insertMediaRowsStatic(context, newItems)
                    newItems.clear()
                }
            }
            if (client == null) {
                break
            }
            // save the change token unless a full scan already had one
            if (!fullScan || changeToken == null) {
                SettingsUtils.setGoogleDriveChangeToken(context, userId, changes.changeId)
            }
            if (!changes.hasMore()) {
                break
            }
        }
        // flush pending changes
        if (newItems.isNotEmpty()) {
            importCount += Companion.insertMediaRowsStatic(context, newItems)
            newItems.clear()
        }
        if (client != null) {
            Log.d(TAG, "$type imported $importCount new items (${if (!fullScan && changeToken != null) "changes only" else "full scan"})")
        }
        // update collection time
        Companion.touchCollectionStatic(context, importCount)
        // import new playlists
        if (client != null && playlists != null) {
            val folderIndex = loadFolderIndexStatic(context)
            if (folderIndex != null) {
                for (playlist in playlists) {
                    val name = PathUtils.removeExtension(playlist.mName)
                    if (folderIndex.containsValue(name)) {
                        continue
                    }
                    // Google Drive playlists need one download-uri request each. OneDrive items
                    // already carry their content pair.
                    val content = client!!.getDownloadUri(playlist.mId)
                    if (content == null) {
                        Log.e(TAG, "error getting $type uri: ${playlist.mName}")
                        continue
                    }
                    importPlaylistFromUrl(context, name, content.first, content.second)
                }
            }
        }
        return importCount
    }

    fun importLocalMediaStore(context: Context) {
        if (SettingsUtils.isLocalMediaImport(context)) {
            val type = NGMediaStore.SourceType.Local
            val sourceId = findSourceIdStatic(context, type, null) ?: return
            if (CompatUtils.hasAudioPermission(context)) {
                // get audio
                var audioCursor: Cursor? = null
                try {
                    // AUDIO_SELECTION filters the rows, and the album, artist order sets the order
                    // in which files are imported.
                    audioCursor = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA), AUDIO_SELECTION, null, "${MediaStore.Audio.Media.ALBUM},${MediaStore.Audio.Media.ARTIST}")
                    if (audioCursor != null) {
                        val importCount = importNewFiles(context, audioCursor, sourceId)
                        touchCollectionStatic(context, importCount)
                    } else {
                        Log.e(TAG, "google audio query returned null")
                    }
                } finally {
                    // The cursor is closed even if the import throws.
                    MiscUtils.closeQuietly(audioCursor)
                }
            }
            if (SettingsUtils.isVideosScreenEnabled(context) && CompatUtils.hasVideoPermission(context)) {
                // get video
                var videoCursor: Cursor? = null
				try {
					videoCursor = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media.DATA), null, null, MediaStore.Video.Media.TITLE)
					if (videoCursor != null) {
						importNewFiles(context, videoCursor, sourceId)
					} else {
						Log.e(TAG, "google video query returned null")
					}
				} finally {
					MiscUtils.closeQuietly(videoCursor)
				}
			}
        }
    }

    fun importOneDriveMedia(context: Context, fullScan: Boolean, bypassDataCheck: Boolean): Int {
        val type = NGMediaStore.SourceType.OneDrive
        // get client and user id
        var userId = SettingsUtils.getOneDriveUserId(context)
        var client = SettingsUtils.getOneDriveClient(context)
        if (client == null) {
            // reset change token if bad
            if (userId != null) {
                SettingsUtils.setOneDriveChangeToken(context, userId, null)
                SettingsUtils.setOneDriveUserId(context, null)
                removeSource(context, type, userId)
            }
            return 0
        }
        // get user id if necessary
        if (userId == null) {
			val driveInfo = client.driveInfo
			if (driveInfo == null) {
				Log.e(TAG, "error getting $type info")
				return 0
			}
            userId = driveInfo.id
			if (TextUtils.isEmpty(userId)) {
				Log.e(TAG, "$type driveInfo has empty userId")
				return 0
			}
            SettingsUtils.setOneDriveUserId(context, userId)
        }
        val sii = createSourceImportInfo(context, type, userId) ?: return 0
        var importCount = 0
        showImportProgress(context, type)
        // get change token for incremental import
        val changeToken = SettingsUtils.getOneDriveChangeToken(context, userId)
        if (changeToken == null && !fullScan) {
            Log.d(TAG, "$type first time import")
        }
        val newItems = ArrayList<ContentValues>()
        var lastFlushTime = 0L
		var playlists: ArrayList<OneDriveClient.Item>? = null
        val changes = OneDriveClient.Changes()
        changes.changeId = if (fullScan) null else changeToken
        loop@ while (client!!.getChanges(changes, getAllExtensions(), sii.existingRemoteIds)) {
            // handle trashed
            deleteRemovedRemoteIds(context, sii, changes.trashedIds)
            // handle added
            for (newItem in changes.items) {
				// handle playlists
				if (isPlaylistFile(newItem.mName)) {
					if (playlists == null) {
						playlists = ArrayList()
					}
					playlists.add(newItem)
					continue
				}
				// skip this item if it's already in the collection
				val itemRemoteId = newItem.mId.lowercase(Locale.ROOT)
				if (sii.existingRemoteIds.contains(itemRemoteId)) {
				    continue
				}
				if (isDuplicate(context, newItem.mName, newItem.size)) {
					// skip duplicates
					Log.d(TAG, "skipping duplicate from $type: ${newItem.mName}")
					continue
				}
				// check if client status changed during import
				client = SettingsUtils.getOneDriveClient(context)
				if (client == null) {
					break@loop
				}
				// check connection
				if (!bypassDataCheck && !SettingsUtils.canDownloadArtwork(context)) {
					Log.d(TAG, "aborting $type import because !canUseData")
					client = null
					break@loop
				}
                // convert OneDrive item to base item
                val info = ItemInfo(null, newItem.mName, newItem.size, newItem.mimeType, newItem.metadata, newItem.mId, changes.getValueOrRoot(newItem.parentId))
                // skip banned folders
                if (info.folderPath != null && NGMediaProviderUtil.isFolderBanned(context, info.folderPath!!)) {
                    Log.d(TAG, "skipping banned folder from ${sii.sourceType}: ${info.folderPath}/${info.fileName}")
                    continue
                }
				// check metadata (OneDrive pre-fetches metadata)
				if (newItem.metadata == null && !fillCloudMetadata(sii.sourceType, info)) {
					// if no metadata, at least get url
					info.uri = newItem.contentPair
					if (info.uri == null) {
						Log.e(TAG, "error getting $type uri: ${newItem.mName}")
						continue
					}
				}
                val newValues = buildImportValues(context, sii, info) ?: continue
                // add to pending list to import
                newItems.add(newValues)
                // remember the remote id so it isn't added again
                sii.existingRemoteIds.add(itemRemoteId)
                // show progress
                showImportProgress(context, type, importCount + newItems.size, 0, info.fileName)
                // flush current batch if necessary
                if (newItems.size > BATCH_SIZE) {
                    // flush at most every 250 ms
                    if (System.currentTimeMillis() - lastFlushTime > 250) {
                        importCount += Companion.insertMediaRowsStatic(context, newItems)
                        lastFlushTime = System.currentTimeMillis()
                        newItems.clear()
                    }
                }
            }
            if (client == null) {
                break
            }
            // save the change token unless a full scan already had one
            if (!fullScan || changeToken == null) {
                SettingsUtils.setOneDriveChangeToken(context, userId, changes.changeId)
            }
            if (!changes.hasMore()) {
                break
            }
        }
        // flush pending changes
        if (newItems.isNotEmpty()) {
            importCount += Companion.insertMediaRowsStatic(context, newItems)
            newItems.clear()
        }
        if (client != null) {
            Log.d(TAG, "$type imported $importCount new items (${if (!fullScan && changeToken != null) "changes only" else "full scan"})")
        }
        // update collection time
        Companion.touchCollectionStatic(context, importCount)
        // import new playlists
        if (client != null && playlists != null) {
			val folderIndex = loadFolderIndexStatic(context)
            if (folderIndex != null) {
                for (playlist in playlists) {
					val name = PathUtils.removeExtension(playlist.mName)
					if (folderIndex.containsValue(name)) {
						continue
					}
					val content = playlist.contentPair
					if (content == null) {
						Log.e(TAG, "error getting $type uri: ${playlist.mName}")
						continue
					}
					importPlaylistFromUrl(context, name, content.first, content.second)
                }
            }
        }
        return importCount
    }

    /**
     * existingRemoteIds is mutable because the import adds each new id to it, lowercased, while
     * pages are processed. It also goes to the client's fetch as the set of known ids.
     */
    class SourceImportInfo(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
    )
}
