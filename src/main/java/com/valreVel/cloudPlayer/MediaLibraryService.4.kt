package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.TrafficStats
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.Process
import android.text.TextUtils
import android.util.Pair
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valreVel.androidPlayer.R
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore.SourceType
import com.valreVel.storage.DropboxActivity
import com.valreVel.util.Log
import com.valreVel.util.PathUtils
import com.dropbox.core.BadRequestException
import com.dropbox.core.DbxApiException
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.RateLimitException
import com.dropbox.core.v2.files.DeletedMetadata
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.GetTemporaryLinkError
import com.dropbox.core.v2.files.GetTemporaryLinkErrorException
import com.dropbox.core.v2.files.ListFolderResult

class MediaLibraryService : Service(), Handler.Callback {

    /**
     * existingRemoteIds is mutated during an import to track what is already present.
     */
    class SourceImportInfo(val sourceId: Long, val sourceType: SourceType,
                           val existingSignatures: MutableList<String>,
                           val existingRemoteIds: MutableList<String>)

    private var wakeLock: PowerManager.WakeLock? = null

    private var handlerThread: HandlerThread? = null
    private lateinit var backHandler: Handler

    private var database: SQLiteDatabase? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.info(TAG, "onStartCommand: startId=$startId intent=$intent")
        // Work is handed to the background thread. START_STICKY asks the system to restart the
        // service if it is killed.
        backHandler.sendMessage(backHandler.obtainMessage(MSG_START, startId, 0, intent))
        return START_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.info(TAG, "onTimeout")
        // The foreground notification is removed once the system's time limit is reached.
        stopForeground(STOP_FOREGROUND_REMOVE)
        refreshCollectionStatic(applicationContext)
    }

    fun importMediaFromCloudStorage(context: Context, st: SourceType?, flags: Int) {
        Log.info(TAG, "importMediaFromCloudStorage: $st flags=$flags")
        // The flags are bit masks and may be combined.
        val fullScan = (flags and FLAG_FULL_SCAN) != 0
        val bypassDataCheck = (flags and FLAG_BYPASS_DATA_CHECK) != 0
        // Unless bypassed, the import does nothing when data use is not allowed.
        if (!bypassDataCheck && !SettingsUtils.canUseData(context)) {
            Log.info(TAG, "aborting auto-import, cellular data use is disabled")
            return
        }
        if ((flags and FLAG_OPEN_METADATA_DB) != 0) {
            openCloudMetadataDatabase(context)
        }
        val uid = Process.myUid()
        val txBefore = TrafficStats.getUidTxBytes(uid)
        val rxBefore = TrafficStats.getUidRxBytes(uid)
        var newItems = 0

        var wifiLock: WifiManager.WifiLock? = null
        try {
            val wm = context.getSystemService(WIFI_SERVICE) as WifiManager
            // The high-performance Wi-Fi lock is held for all providers. It is released in finally
            // even if an import throws.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudPlayerImport")
            wifiLock?.acquire()

            if (st == null || st == SourceType.Dropbox) {
                // For a full scan with a saved cursor, an incremental pass first applies pending
                // changes and advances that cursor. The full scan below then leaves the cursor
                // alone, so later incremental imports start from it.
                if (fullScan) {
                    val accountId = SettingsUtils.getDropboxUserId(context)
                    if (accountId != null && SettingsUtils.getDropboxCursor(context, accountId) != null) {
                        newItems += importDropboxFiles(context, false, bypassDataCheck)
                    }
                }
                newItems += importDropboxFiles(context, fullScan, bypassDataCheck)
            }
            if (st == null || st == SourceType.OneDrive) {
                if (fullScan) {
                    val accountId = SettingsUtils.getOneDriveUserId(context)
                    if (accountId != null && SettingsUtils.getOneDriveCursor(context, accountId) != null) {
                        newItems += importOneDriveMedia(context, false, bypassDataCheck)
                    }
                }
                newItems += importOneDriveMedia(context, fullScan, bypassDataCheck)
            }
            if (st == null || st == SourceType.GoogleDrive) {
                if (fullScan) {
                    val accountId = SettingsUtils.getGoogleDriveUserId(context)
                    if (accountId != null && SettingsUtils.getGoogleDriveCursor(context, accountId) != null) {
                        newItems += importGoogleDriveMedia(context, false, bypassDataCheck)
                    }
                }
                newItems += importGoogleDriveMedia(context, fullScan, bypassDataCheck)
            }
        } finally {
            wifiLock?.release()
        }

        // Either counter may be UNSUPPORTED. Byte deltas are logged only when both are available.
        if (txBefore != TrafficStats.UNSUPPORTED.toLong() && rxBefore != TrafficStats.UNSUPPORTED.toLong()) {
            val txIncr = TrafficStats.getUidTxBytes(uid) - txBefore
            val rxIncr = TrafficStats.getUidRxBytes(uid) - rxBefore
            Log.info(TAG, "importMediaFromCloudStorage tx=$txIncr, rx=$rxIncr")
        } else {
            Log.info(TAG, "TrafficStats not supported")
        }

        // Offline caching starts only when something new was inserted. The collection is reset
        // only when data use is allowed.
        if (SettingsUtils.isAnyCloudLinked(context)) {
            if (newItems > 0) {
                DownloadService.startOfflineCache(context)
            }
            if (bypassDataCheck || SettingsUtils.canUseData(context)) {
                resetCollectionStatic(context)
            }
        }
    }

    fun importDropboxFiles(context: Context, fullScan: Boolean, bypassDataCheck: Boolean): Int {
        var totalNew = 0
        val st = SourceType.Dropbox
        var dbxClient = SettingsUtils.getDropboxClient(context)
        var accountId = SettingsUtils.getDropboxUserId(context)
        // With no client the account is treated as unlinked: its cursor, user id and imported
        // source are cleared.
        if (dbxClient == null) {
            if (accountId != null) {
                SettingsUtils.setDropboxCursor(context, accountId, null)
                SettingsUtils.setDropboxUserId(context, null)
                removeSource(context, st, accountId)
            }
            return totalNew
        }

        // The account id is fetched once and stored. An empty id aborts the import without storing
        // anything.
        if (accountId == null) {
            try {
                val accountInfo = dbxClient.b().a()
                accountId = accountInfo.b()
            } catch (ex: Exception) {
                Log.error(TAG, "error getting $st account info", ex)
                return totalNew
            }
            if (TextUtils.isEmpty(accountId)) {
                Log.e(TAG, "$st accountInfo has empty uid")
                return totalNew
            }
            SettingsUtils.setDropboxUserId(context, accountId)
        }

        // Without source info nothing can be matched or inserted, so the import ends with zero new
        // items.
        val sii = createSourceImportInfo(context, st, accountId) ?: return totalNew
        val cursor = SettingsUtils.getDropboxCursor(context, accountId)
        if (cursor == null && !fullScan) {
            Log.info(TAG, "$st first time import")
        }
        showImportProgress(context, st)
        val newValues = ArrayList<ContentValues>()
        val deletedFiles = ArrayList<String>()
        var playlistFiles: ArrayList<FileMetadata>? = null
        var result: ListFolderResult? = null
        var error: java.lang.Exception? = null
        do {
            try {
                val client = dbxClient!!
                // Page source order: next page of this run, then the stored cursor for an
                // incremental import, otherwise a fresh listing from the root.
                val lastResult = if (result != null) {
                    client.files().listFolderContinue(result.cursor)
                } else if (!fullScan && cursor != null) {
                    client.files().listFolderContinue(cursor)
                } else {
                    client.files().listFolderBuilder("").b(true).c(true).start()
                }
                result = lastResult
                if (result == null) {
                    Log.e(TAG, "$st listFolder null result")
                    break
                }
                for (resultMetadata in result.entries) {
                    val filename = resultMetadata.a() ?: continue
                    // Deleted entries are collected only for media files and removed once per
                    // page, after the page's additions.
                    if (resultMetadata is DeletedMetadata) {
                        if (isMediaFile(filename)) {
                            deletedFiles.add(filename)
                        }
                        continue
                    }
                    if (resultMetadata !is FileMetadata) continue
                    if (isPlaylistFile(filename)) {
                        if (playlistFiles == null) playlistFiles = ArrayList()
                        playlistFiles.add(resultMetadata)
                        continue
                    }
                    if (!isMediaFile(filename)) continue
                    // existingRemoteIds also gains each file queued in this run, so a path seen
                    // twice is imported once.
                    if (sii.existingRemoteIds.contains(filename)) continue
                    val mediaFilename = resultMetadata.name
                    if (isDuplicate(context, mediaFilename, resultMetadata.size)) {
                        Log.info(TAG, "skipping duplicate from $st: $filename")
                        continue
                    }
                    // The client is read again for every item. If the account was unlinked
                    // mid-import, result is cleared, which ends paging and skips saving the cursor
                    // and importing playlists.
                    dbxClient = SettingsUtils.getDropboxClient(context)
                    if (dbxClient == null) {
                        result = null
                        break
                    }
                    // Data permission is checked again per item. Clearing result stops after this
                    // page's deletions are applied and the cursor is not advanced.
                    if (!bypassDataCheck && !SettingsUtils.canUseData(context)) {
                        Log.info(TAG, "aborting $st import because !canUseData")
                        result = null
                        break
                    }

                    // The leading slash is dropped before the parent is taken, so "/Music/a.mp3"
                    // is resolved as "Music/a.mp3".
                    var parentPath = resultMetadata.d()!!
                    if (parentPath.startsWith("/")) parentPath = parentPath.substring(1)
                    parentPath = PathUtils.getParentPath(parentPath)
                    val info = ItemInfo(null, mediaFilename, resultMetadata.size, null, null, filename, parentPath)

                    if (info.folderPath != null && NGMediaProviderUtil.isBannedFolder(context, info.folderPath!!)) {
                        Log.info(TAG, "skipping banned folder from ${sii.sourceType}: ${info.folderPath}/${info.fileName}")
                        continue
                    }

                    // A temporary link is fetched only when cached cloud metadata could not fill
                    // the item.
                    if (!fillCloudMetadata(sii.sourceType, info)) {
                        try {
                            val linkResult = dbxClient.files().getTemporaryLink(filename)
                            info.setUri(Pair(Uri.parse(linkResult.link), null))
                        } catch (ex: Exception) {
                            Log.error(TAG, "error getting $st uri: $mediaFilename", ex)
                            val dbxEx = ex as? GetTemporaryLinkErrorException
                            if (dbxEx != null && dbxEx.errorValue == GetTemporaryLinkError.c) {
                                val uri = Uri.parse("https://help.dropbox.com/accounts-billing/settings-sign-in/verify-email")
                                val it = Intent(Intent.ACTION_VIEW, uri)
                                val nm = NotificationManagerCompat.from(context)
                                val builder = NotificationCompat.Builder(context, "general")
                                    .setSmallIcon(R.drawable.ic_stat_error_outline)
                                    .setContentTitle(context.getString(R.string.dropbox_email_title))
                                    .setContentText(context.getString(R.string.dropbox_email_text))
                                    .setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
                                    .D(1).t(true).e(true).w(false).setLocalOnly(true)
                                nm.notify(61534889, builder.build())
                                // unverified e-mail: stop processing the rest of this page
                                break
                            }
                            // Other link failures drop only this file.
                            continue  // skip this one, import the rest
                        }
                    }
                    val cv = buildImportValues(context, sii, info)
                    if (cv != null) {
                        newValues.add(cv)
                        sii.existingRemoteIds.add(filename)
                        showImportProgress(context, st, totalNew + newValues.size, 0, info.fileName)
                        // The batch is flushed only once it exceeds batchSize, so each insert
                        // holds batchSize + 1 rows. The remainder is inserted after the loop.
                        if (newValues.size > batchSize) {
                            totalNew += insertMediaRowsStatic(context, newValues)
                            newValues.clear()
                        }
                    }
                }
                if (deletedFiles.size > 0) {
                    deleteRemovedRemoteIds(context, sii, deletedFiles)
                    deletedFiles.clear()
                }
                // A full scan over an existing cursor keeps the old cursor so change tracking is
                // not reset. Otherwise the cursor is saved after every page, so an interrupted
                // import resumes from the last completed page.
                if (result != null) {
                    if (fullScan && cursor != null) {
                        // keep the cursor that tracks changes
                    } else {
                        val resCursor = result.cursor
                        SettingsUtils.setDropboxCursor(context, accountId, resCursor)
                    }
                    if (result.hasMore) continue
                }
                break
            } catch (ex: java.lang.Exception) {
                error = ex
                break
            }
        } while (true)

        if (error != null) {
            Log.error(TAG, "$st listFolder error", error)
            if (error is DbxApiException) {
                val userMessage = error.userMessage
                if (userMessage != null) {
                    Log.e(TAG, "$st listFolder error: $userMessage")
                }
            }
            if (error is RateLimitException) {
                val backoff = error.backoffMillis
                Log.e(TAG, "$st listFolder RateLimitException backOffMillis=$backoff")
            }
            if (error is DbxException) {
                val requestId = error.requestId
                Log.e(TAG, "$st listFolder requestId=$requestId")
            }
            // Token failures, including those reported as bad requests, prompt the user to link
            // again.
            if (error is InvalidAccessTokenException || (error is BadRequestException &&
                    (error.message?.contains("access token") == true ||
                            error.message?.contains("allowed to use API v2") == true))) {
                DropboxActivity.showReauthNotification(context)
            }
        }

        if (newValues.size != 0) {
            totalNew += insertMediaRowsStatic(context, newValues)
            newValues.clear()
        }
        if (result != null) {
            val mode = if (!fullScan && cursor != null) "changes only" else "full scan"
            Log.info(TAG, "$st imported $totalNew new items ($mode)")
        }
        touchCollectionStatic(context, totalNew)

        // import playlist files whose names are not already known
        if (result != null && playlistFiles != null) {
            val nameToId = loadFolderIndexStatic(context)
            if (nameToId != null) {
                for (file in playlistFiles) {
                    val filename = file.name
                    val playlistName = PathUtils.stripFileExtension(filename)
                    if (!nameToId.containsValue(playlistName)) {
                        val rawUri: Pair<Uri, Map<String, String>?>
                        try {
                            val linkResult = dbxClient!!.files().getTemporaryLink(file.a()) ?: continue
                            rawUri = Pair(Uri.parse(linkResult.link), null)
                        } catch (ex: java.lang.Exception) {
                            Log.error(TAG, "error getting $st uri: $filename", ex)
                            continue
                        }
                        importPlaylistFromUrl(context, playlistName, rawUri.first, rawUri.second)
                    }
                }
            }
        }
        return totalNew
    }
}
