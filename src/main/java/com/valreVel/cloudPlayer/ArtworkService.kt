/*
 * Runs artwork lookups for media, albums, artists and playlists in a bound background service and
 * saves the results through ArtworkUtils and the database DAOs. The companion object keeps a
 * static binding to the service: sendCommands either posts message codes straight to the service's
 * backHandler or queues them while a bind is in flight, and onServiceConnected posts the queued
 * codes. handleMessage runs on a HandlerThread and sends each code to a pass over rows whose flag
 * 1 is set, and each pass saves found images and updates rows. After every message a stop runnable
 * is posted five seconds out, and any newer message cancels it. Once it runs, the service leaves
 * the foreground and unbinds. The fetch* and refresh entry points skip the service and hand their
 * work to executeOnSingleThread.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Pair
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.MediaDatabase
import com.valreVel.db.dao.AlbumDao
import com.valreVel.db.dao.ArtistDao
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.models.MediaInfo
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.CryptoUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.PathUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service is its own Handler.Callback, so every message posted to backHandler is handled in
 * handleMessage on the handler thread, one at a time.
 */
class ArtworkService: Service(), Handler.Callback {

    companion object {
        val TAG = "ArtworkService"

        // cover image files looked up next to a local media file
        private val coverFileNames = arrayOf("albumart", "folder", "cover", "front")
        /**
         * Combined with coverFileNames name-first, the search order is albumart.jpg,
         * albumart.jpeg, albumart.png, folder.jpg and so on, and the first existing file wins.
         */
        private val imageExtensions = arrayOf("jpg", "jpeg", "png")

        /**
         * Set in onServiceConnected and cleared by onServiceDisconnected or unbind; while
         * non-null, sendCommands posts to the handler directly instead of binding.
         */
        private var instance: ArtworkService? = null
        private var bound = false
        /**
         * Non-null from the moment a bind is requested until the connection arrives or unbind
         * runs; while non-null, new codes are appended rather than binding a second time.
         */
        private var pendingCommands: MutableList<Int>? = null
        /**
         * Guards instance, bound and pendingCommands across the callers' threads and the
         * main-thread connection callbacks.
         */
        private val lock = ReentrantLock()

        /**
         * One shared connection object, so unbind passes the same instance that bindService
         * registered.
         */
        private val serviceConnection = object: ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                lock.withLock {
                    instance = (service as LocalBinder).service
                    // Removing before sending keeps at most one queued message per code: a queue
                    // of [3344, 5566, 3344] ends as 5566 then 3344.
                    pendingCommands?.let { commands ->
                        for (command in commands) {
                            instance?.let { service ->
                                service.backHandler.removeMessages(command)
                                service.backHandler.sendEmptyMessage(command)
                            }
                        }
                    }
                    // Cleared so later sendCommands calls see instance set and post directly.
                    pendingCommands = null
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.i(TAG, "onServiceDisconnected")
                instance = null
            }
        }

        // Handler message codes: 1122 media, 3344 albums, 5566 artists
        private fun sendCommands(context: Context, commands: IntArray) {
            val appContext = context.applicationContext
            lock.withLock {
                if (instance == null) {
                    if (pendingCommands == null) {
                        pendingCommands = commands.toMutableList()
                        // BIND_AUTO_CREATE creates the service if needed, which runs onCreate
                        // (wake lock, handler thread) before the connection callback delivers the
                        // binder.
                        bound = appContext.bindService(Intent(appContext, ArtworkService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
                        if (!bound) Log.e(TAG, "error binding to ArtworkService")
                    } else {
                        commands.forEach { pendingCommands?.add(it) }
                    }
                    // Codes stay queued and are posted later by onServiceConnected.
                    return
                }
                instance?.let { service ->
                    for (command in commands) {
                        // A still-queued copy of the code is replaced rather than doubled; a pass
                        // already running is not affected, so a second pass follows it.
                        service.backHandler.removeMessages(command)
                        service.backHandler.sendEmptyMessage(command)
                    }
                }
            }
        }

        /**
         * Resets all three fields so the next sendCommands binds afresh; reached from the
         * service's stop runnable and from onTimeout.
         */
        private fun unbind(context: Context) {
            val appContext = context.applicationContext
            lock.withLock {
                if (bound) {
                    try {
                        // unbindService throws IllegalArgumentException for a connection it does
                        // not hold; it is recorded rather than rethrown.
                        appContext.unbindService(serviceConnection)
                    } catch (e: IllegalArgumentException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                pendingCommands = null
                bound = false
                instance = null
            }
        }

        /**
         * Unlike the schedule* calls, the fetch* and refresh entry points do not go through the
         * service's handler or its notification.
         */
        fun fetchMediaArtwork(context: Context, mediaId: Long, imageUrl: String) {
            executeOnSingleThread { processMediaImage(context, imageUrl, mediaId) }
        }

        fun fetchAlbumArtwork(context: Context, albumId: Long, imageUrl: String) {
            executeOnSingleThread { processAlbumImage(context, albumId, imageUrl) }
        }

        fun fetchArtistArtwork(context: Context, artistId: Long, imageUrl: String) {
            executeOnSingleThread { processArtistImage(context, imageUrl, artistId) }
        }

        fun refreshPlaylistArtwork(context: Context) {
            executeOnSingleThread { processPlaylistArtwork(context) }
        }

        /**
         * A null download ends quietly; a throwing lookup or save is logged and swallowed.
         */
        private fun processMediaImage(context: Context, imageUrl: String, mediaId: Long) {
            try {
                val imageBytes = ArtworkUtils.loadArtworkBytes(context, imageUrl) ?: return
                val mediaDao = MediaDatabase.get(context).mediaDao()
                val mediaInfo = mediaDao.getMediaInfo(mediaId)
                saveMediaArtwork(context, mediaInfo, imageBytes)
            } catch (e: Exception) { Log.w(TAG, "processMediaImage error", e) }
        }

        private fun processAlbumImage(context: Context, albumId: Long, imageUrl: String) {
            try {
                val albumDao = MediaDatabase.get(context).albumDao()
                val album = albumDao.getAlbumWithArtist(albumId)
                // A missing artist becomes "" so the album key can still be built from the name.
                val artistName = album.artist ?: ""
                val albumKey = ArtworkUtils.getAlbumKey(artistName, album.name) ?: return
                // On a cached id, both the album row and the album's media rows, via
                // updateAlbumArtwork, get the same artwork id.
                ArtworkUtils.cacheArtworkFromUrl(context, imageUrl, albumKey)?.let { artworkId ->
                    albumDao.updateArtwork(albumId, artworkId)
                    MediaDatabase.get(context).mediaDao().updateAlbumArtwork(albumId, artworkId)
                }
            } catch (e: Exception) { Log.w(TAG, "processAlbumImage error", e) }
        }

        private fun processArtistImage(context: Context, imageUrl: String, artistId: Long) {
            try {
                val imageBytes = ArtworkUtils.loadArtworkBytes(context, imageUrl) ?: return
                val artistDao = MediaDatabase.get(context).artistDao()
                val artistName = artistDao.getArtistName(artistId)
                saveArtistArtwork(context, artistId, artistName, imageBytes)
            } catch (e: Exception) { Log.w(TAG, "processArtistImage error", e) }
        }

        /**
         * Only playlists that the collection DAO reports as lacking artwork are rebuilt.
         */
        private fun processPlaylistArtwork(context: Context) {
            try {
                val playlistIds = MediaDatabase.get(context).collectionDao().getAllWithoutArtwork()
                if (playlistIds.isNotEmpty()) updatePlaylistArtwork(context, playlistIds.toLongArray())
            } catch (e: Exception) { Log.w(TAG, "playlist artwork error", e) }
        }

        /**
         * Message codes are 1122 for the media pass, 3344 for albums and 5566 for artists, as
         * handled in handleMessage.
         */
        fun scheduleMediaArtwork(context: Context) = sendCommands(context, intArrayOf(1122))
        fun scheduleAlbumArtwork(context: Context) {
            // Classic player without music-lover access skips the album pass here;
            // processPendingAlbums checks the same condition itself for the other senders.
            if (App.isClassicPlayer && !PremiumUtils.hasMusicLoverAccess(context)) return
            sendCommands(context, intArrayOf(3344))
        }
        fun scheduleAlbumAndArtistArtwork(context: Context) = sendCommands(context, intArrayOf(3344, 5566))

        /**
         * The toast count is the flagged media count only: with 3 stale artwork rows and 12 newly
         * flagged media, the toast shows 12 and all three passes are scheduled.
         */
        fun extractMissingArtwork(context: Context) {
            // Runs on Main so the toast is shown there. The database work runs on ioDispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                val totalMediaCount = withContext(ioDispatcher) {
                    val artworkDao = MediaDatabase.get(context).artworkDao()
                    val items = artworkDao.getAll()
                    val toDelete = ArrayList<Long>()
                    // Artwork rows whose local file is no longer readable are collected and
                    // deleted in one call.
                    items.forEach { media -> if (!PathUtils.isReadableFile(media.localPath)) { toDelete.add(media.id) } }
                    if (toDelete.size > 0) artworkDao.deleteByIds(toDelete)
                    val mediaCount = MediaDatabase.get(context).mediaDao().flagMediaWithoutArtwork()
                    // Passes are scheduled only if something changed, either rows deleted or media
                    // flagged.
                    if (toDelete.size > 0 || mediaCount > 0) sendCommands(context, intArrayOf(1122, 3344, 5566))
                    mediaCount
                }
                context.showToast(context.getString(R.string.extracting_artwork_for_songs, totalMediaCount), Toast.LENGTH_SHORT)
            }
        }

        // After an upgrade every artwork pass runs again, so artwork the new version handles
        // differently is brought up to date.
        fun onAppUpgraded(context: Context) = sendCommands(context, intArrayOf(1122, 3344, 5566))

        /**
         * Runs only when a pass earlier found downloading disallowed and set the retry flag;
         * clearing it first means a pass that is blocked again sets it anew.
         */
        fun scheduleAllArtwork(context: Context) {
            if (!App.prefs.isRetryPendingArtwork()) return
            App.prefs.setRetryPendingArtwork(false)
            sendCommands(context, intArrayOf(1122, 3344, 5566))
        }

        /**
         * The try wraps the whole loop, so an exception on one playlist stops the rest;
         * return@forEach skips just the current playlist.
         */
        fun updatePlaylistArtwork(context: Context, playlistIds: LongArray) {
            try {
                val mediaDao = MediaDatabase.get(context).mediaDao()
                val artworkDao = MediaDatabase.get(context).artworkDao()
                val collectionDao = MediaDatabase.get(context).collectionDao()
                val collectionMediaDao = MediaDatabase.get(context).collectionMediaDao()
                collectionDao.getByIds(playlistIds).forEach { playlist ->
                    val playlistId = playlist.id
                    // negative ids are built-in playlists
                    val artworkPaths: List<String> = when (playlistId) {
                        -2L -> mediaDao.getRecentArtworkPaths(MediaDao.getRecentCutoffMillis())
                        -3L -> mediaDao.getMostPlayedArtworkPaths()
                        -4L -> mediaDao.getTopRatedArtworkPaths()
                        else -> collectionMediaDao.getArtworkPaths(playlistId)
                    }
                    when {
                        // With no source images, the artwork id is cleared before its row is
                        // deleted, and any collage files are removed.
                        artworkPaths.isEmpty() -> {
                            playlist.artworkId?.let {
                                collectionDao.updateArtworkId(playlist.id, null)
                                artworkDao.deleteById(it)
                            }
                            playlist.artworkLocalPath?.let { ArtworkUtils.deleteArtworkFiles(context, it) }
                        }
                        else -> {
                            // Digest of the current file, taken before the collage overwrites the
                            // same path; unreadable files give null, which forces an update.
                            val oldDigest = playlist.artworkLocalPath?.let { runCatching { CryptoUtils.digestHex(File(it).readBytes()) }.getOrNull() }
                            val playlistKey = ArtworkUtils.getCollectionKey(playlistId) ?: return@forEach
                            val collageBitmap = ArtworkUtils.createCollageBitmap(artworkPaths, ArtworkUtils.getLargeArtworkSize(context)) ?: return@forEach
                            val outputFile = ArtworkUtils.getArtworkFile(context, playlistKey)
                            // The collage is written at the medium size; the bitmap is recycled
                            // once writing returns, successful or not.
                            ArtworkUtils.writeScaledArtwork(collageBitmap, outputFile, intArrayOf(ArtworkUtils.getMediumArtworkSize(context))).let { result ->
                                collageBitmap.recycle()
                                if (result.success) {
                                    // Same path and same digest means the new collage is
                                    // identical, so cache eviction and the database write are
                                    // skipped.
                                    if (oldDigest != null && playlist.artworkLocalPath == outputFile.path) {
                                        if (oldDigest == CryptoUtils.digestHex(File(outputFile.path).readBytes())) {
                                            Log.i(TAG, "no change in artwork for playlistId $playlistId")
                                            return@forEach
                                        }
                                    }
                                    // Evicts the cached image keyed by the file's URI so views
                                    // load the rewritten file.
                                    ArtworkCache.getInstance(context).evictArtwork(Uri.fromFile(outputFile).toString())
                                    val artworkId = ArtworkUtils.upsertArtworkRecord(context, outputFile.path, result.vibrantColor)
                                    collectionDao.updateArtworkId(playlist.id, artworkId)
                                    Log.i(TAG, "updated artwork for playlistId $playlistId")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) { Log.w(TAG, "processPlaylistImage error", e) }
        }

        /**
         * Images are de-duplicated by byte digest: a matching artwork row is reused and no file is
         * written. Returns false when the digest, key or file write fails, and true once the
         * artist row is updated.
         */
        private fun saveArtistArtwork(context: Context, artistId: Long, artistName: String, artworkBytes: ByteArray): Boolean {
            val signature = CryptoUtils.digestHex(artworkBytes) ?: return false
            var artworkId = MediaDatabase.get(context).artworkDao().getIdBySignature(signature)
            if (artworkId == null) {
                val artistKey = ArtworkUtils.getArtistKey(artistName) ?: return false
                val targetFile = ArtworkUtils.getArtworkFile(context, artistKey)
                val result = ArtworkUtils.saveArtworkAtDefaultSize(context, artworkBytes, targetFile)
                if (!result.success) return false
                artworkId = ArtworkUtils.upsertArtworkRecord(context, targetFile.path, result.vibrantColor, signature = signature)
            }
            MediaDatabase.get(context).artistDao().updateArtwork(artistId, artworkId)
            return true
        }

        private fun saveMediaArtwork(context: Context, mediaInfo: MediaInfo, artworkBytes: ByteArray): Boolean {
            val signature = CryptoUtils.digestHex(artworkBytes) ?: return false
            var artworkId = MediaDatabase.get(context).artworkDao().getIdBySignature(signature)
            if (artworkId == null) {
                // The file is keyed by the media signature, so re-saving for the same media writes
                // to the same path.
                val targetFile = ArtworkUtils.getArtworkFile(context, mediaInfo.signature)
                var result: ArtworkUtils.Companion.ArtworkSaveResult
                when (mediaInfo.type) {
                    // Audio bytes go to saveArtworkFile, video bytes are saved at the default
                    // size; any other type throws to the caller's catch.
                    NGMediaStore.MediaType.Audio.value -> result = ArtworkUtils.saveArtworkFile(context, artworkBytes, targetFile)
                    NGMediaStore.MediaType.Video.value -> result = ArtworkUtils.saveArtworkAtDefaultSize(context, artworkBytes, targetFile)
                    else -> throw Exception("unhandled media type=${mediaInfo.type}")
                }
                if (!result.success) return false
                artworkId = ArtworkUtils.upsertArtworkRecord(context, targetFile.path, result.vibrantColor, signature = signature)
            }
            MediaDatabase.get(context).mediaDao().updateArtwork(mediaInfo.id, artworkId)
            // For audio, the album also takes this artwork unless the media belongs to the default
            // album.
            if (mediaInfo.type == NGMediaStore.MediaType.Audio.value) {
                val albumDao = MediaDatabase.get(context).albumDao()
                val albumId = mediaInfo.albumId
                if (albumId != albumDao.getDefaultAlbumId()) albumDao.updateArtworkId(mediaInfo.albumId, artworkId)
            }
            return true
        }
    }

    /**
     * onServiceConnected casts the binder to this class, so binding works only within the same
     * process.
     */
    inner class LocalBinder: Binder() {
        val service: ArtworkService get() = this@ArtworkService
    }

    /**
     * Built once and reused; only the content text changes per item, and setOnlyAlertOnce keeps
     * updates silent.
     */
    private val notificationBuilder by lazy {
        NotificationCompat.Builder(applicationContext, "general")
            .setContentTitle(applicationContext.getString(R.string.processing_artwork))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_stat_image)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
    }
    /**
     * Posted five seconds after each handled message; a newer message removes it first, so
     * unbinding waits until the queue stays idle.
     */
    private val stopRunnable = Runnable { releaseService(this@ArtworkService) }

    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread
    private lateinit var backHandler: Handler

    override fun onBind(intent: Intent): LocalBinder { return LocalBinder() }

    /**
     * The partial wake lock has no timeout and stays held until onDestroy; the thread starts
     * before backHandler is built on its looper.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name)+":Artwork")
        wakeLock.acquire()
        handlerThread = HandlerThread(TAG)
        handlerThread.start()
        backHandler = Handler(handlerThread.looper, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { return START_STICKY }

    /**
     * interrupt sets the flag that the pass loops check, and quit discards messages still queued;
     * any error releasing the wake lock is only logged.
     */
    override fun onDestroy() {
        handlerThread.interrupt()
        handlerThread.quit()
        try { wakeLock.release() } catch (e: Exception) { Log.w(TAG, "WakeLock release error", e) }
        Log.i(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Called by the platform when the data-sync foreground time limit is reached; the service
     * leaves the foreground and the static binding is dropped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.i(TAG, "onTimeout")
        stopForeground(STOP_FOREGROUND_REMOVE)
        unbind(applicationContext)
    }

    private fun releaseService(context: ArtworkService) {
        context.stopForeground(STOP_FOREGROUND_REMOVE)
        unbind(context.applicationContext)
    }

    /**
     * Thrown by fetchArtworkBytes after its fourth failed retry; processPendingMediaItem uses it
     * to leave remote media flagged for a later pass.
     */
    class RetriesExhaustedException: Exception()

    /**
     * Removing the stop runnable first keeps the service bound while a pass runs. Each pass
     * catches its own exceptions and out-of-memory errors, so one failing pass still reschedules
     * the stop.
     */
    override fun handleMessage(msg: Message): Boolean {
        backHandler.removeCallbacks(stopRunnable)
        try {
            when (msg.what) {
                1122 -> {
                    try { processPendingMedia() }
                    catch (e: OutOfMemoryError) { Log.w(TAG, "processPendingMedia oom", e) }
                    catch (e: Exception) { Log.w(TAG, "processPendingMedia error", e) }
                }
                3344 -> {
                    try { processPendingAlbums() }
                    catch (e: OutOfMemoryError) { Log.w(TAG, "processPendingAlbums oom", e) }
                    catch (e: Exception) { Log.w(TAG, "processPendingAlbums error", e) }
                }
                5566 -> {
                    try { processPendingArtists() }
                    catch (e: OutOfMemoryError) { Log.w(TAG, "processPendingArtists oom", e) }
                    catch (e: Exception) { Log.w(TAG, "processPendingArtists error", e) }
                }
                else -> Log.i(TAG, "handleMessage: unknown what=${msg.what}")
            }
        } catch (e: InterruptedException) {
            Log.e(TAG, "interrupted")
            Thread.currentThread().interrupt()
        }
        /**
         * On an interrupted thread no stop is scheduled, since onDestroy is already underway.
         */
        if (!Thread.currentThread().isInterrupted) backHandler.postDelayed(stopRunnable, 5000)
        return true
    }

    /**
     * Two retry loops. The first waits for a playable URI: sleeps of 3 s, 6 s and 9 s, then a
     * fourth null throws. The second reads the embedded picture, and a null result means the media
     * has none. SystemClock.sleep does not end early on interrupt.
     */
    private fun fetchArtworkBytes(mediaId: Long): ByteArray? {
        val mediaItem = NGMediaStore.Domain(applicationContext).getMediaItem(mediaId) ?: return null
        var emptyCount = 0
        // stays uninitialized when interrupted, so the lookup below fails
        lateinit var uri: Pair<Uri, Map<String, String>?>
        while (true) {
            if (Thread.currentThread().isInterrupted) break
            val playableUri = mediaItem.getPlayableUri()
            if (playableUri != null) {
                @Suppress("UNCHECKED_CAST")
                uri = playableUri as Pair<Uri, Map<String, String>?>
                break
            }
            emptyCount++
            if (emptyCount > 3) throw Exception("null uri")
            SystemClock.sleep(emptyCount * 3000L)
        }
        // One counter serves both error kinds: a 4XX then two 5XX failures count 1, 2, 3, and the
        // next failure throws RetriesExhaustedException.
        var clientErrorCount = 0
        while (true) {
            try {
                return ArtworkUtils.retrieveEmbeddedPicture(applicationContext, uri.first, uri.second)
            } catch (e: Exception) {
                Log.w(TAG, "getPictureFromMediaFile error mediaId=$mediaId", e)
                when {
                    // Client errors back off in minutes: 2, 4 and 6 minutes before giving up.
                    e.message?.contains("4XX") == true -> {
                        clientErrorCount++
                        if (clientErrorCount > 3) throw RetriesExhaustedException()
                        SystemClock.sleep(clientErrorCount * 120000L)
                    }
                    // I/O and 5XX errors back off 3, 6 and 9 seconds.
                    e.message?.contains("I/O error") == true || e.message?.contains("5XX") == true -> {
                        clientErrorCount++
                        if (clientErrorCount > 3) throw RetriesExhaustedException()
                        SystemClock.sleep(clientErrorCount * 3000L)
                    }
                    else -> throw e
                }
            }
        }
    }

    /**
     * Items that stay flagged return unchanged, which ends the loop: [5, 7] then [7] differs and
     * runs 7 again, then [7] equals [7] and stops. Lists compare by content.
     */
    private fun processPendingMedia() {
        val mediaDao = MediaDatabase.get(applicationContext).mediaDao()
        var mediaPerformed: List<Long>? = null
        // repeat until the pending list no longer changes
        while (!Thread.currentThread().isInterrupted) {
            val pendingMedia = mediaDao.getMediaByFlag(1L)
            if (pendingMedia == mediaPerformed) break
            Log.i(TAG, "processPendingMedia: ${pendingMedia.size} items")
            mediaPerformed = pendingMedia
            for (mediaId in pendingMedia) {
                try {
                    processPendingMediaItem(mediaId, mediaDao)
                } catch (e: Exception) { Log.w(TAG, "processPendingMedia error mediaId=${mediaId}", e) }
            }
        }
    }

    /**
     * Sources in order: the embedded picture when flag 2 is set, a fetch unless flag 4 is set,
     * then cover files next to a local file. A fetch that returns null sets flag 4, and one that
     * returns bytes sets flag 2.
     */
    private fun processPendingMediaItem(mediaId: Long, mediaDao: MediaDao) {
        Log.i(TAG, "processPendingMedia: mediaId=${mediaId}")
        val mediaTitle = mediaDao.getMediaTitle(mediaId)
        updateNotification(if (mediaTitle.artistName == MediaStore.UNKNOWN_STRING) mediaTitle.title
        else String.format("%s - %s", mediaTitle.title, mediaTitle.artistName))
        val mediaInfo = mediaDao.getMediaInfo(mediaId)
        var artworkBytes: ByteArray? = null
        if (mediaInfo.hasFlags(2L)) {
            artworkBytes = ArtworkUtils.readEmbeddedPicture(applicationContext, mediaInfo.signature)
        }
        if (artworkBytes == null && !mediaInfo.hasFlags(4L)) {
            // Local files are always read; remote ones only when settings allow downloads,
            // otherwise the item stays flagged and the retry preference is set for
            // scheduleAllArtwork.
            if (mediaInfo.localPath != null || SettingsUtils.canDownloadArtwork(applicationContext)) {
                try {
                    artworkBytes = fetchArtworkBytes(mediaInfo.id)
                    if (artworkBytes == null) {
                        mediaDao.setFlags(mediaInfo.id, 4L)
                    } else {
                        mediaDao.setFlags(mediaInfo.id, 2L)
                    }
                } catch (e: Exception) {
                    // Remote media that exhausted retries keeps flag 1 for a later pass; any other
                    // failure falls through to the cover search and the flag is cleared.
                    if (mediaInfo.localPath == null && e is RetriesExhaustedException) return
                }
            } else {
                App.prefs.setRetryPendingArtwork(true)
                return
            }
        }
        if (artworkBytes == null && mediaInfo.localPath != null) {
            for (fileName in coverFileNames) {
                if (artworkBytes != null) break
                for (extension in imageExtensions) {
                    if (artworkBytes != null) break
                    val coverFile = File(File(mediaInfo.localPath).parentFile, "$fileName.$extension")
                    if (coverFile.exists()) artworkBytes = FileUtils.readFileBytes(coverFile)
                }
            }
        }
        // With bytes, saveMediaArtwork updates the row. Without them, only clearFlags(1L) runs.
        artworkBytes?.let { saveMediaArtwork(applicationContext, mediaInfo, it) } ?: mediaDao.clearFlags(mediaInfo.id, 1L)
    }

    /**
     * Every call re-posts notification 873924 as a data-sync foreground service, updating it in
     * place; the first call is what makes the service foreground.
     */
    private fun updateNotification(title: String) {
        notificationBuilder.setContentText(title)
        startForeground(873924, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /**
     * The download setting is checked before each album so a change stops the pass mid-list.
     * Playlists -2 and -4 are refreshed even when the access check skips the albums.
     */
    private fun processPendingAlbums() {
        if (!App.isClassicPlayer || PremiumUtils.hasMusicLoverAccess(applicationContext)) {
            val albumDao = MediaDatabase.get(applicationContext).albumDao()
            val pendingAlbums = albumDao.getAlbumsByFlag(1L)
            Log.i(TAG, "processPendingAlbums: ${pendingAlbums.size} albums")
            for (albumId in pendingAlbums) {
                if (!SettingsUtils.canDownloadArtwork(applicationContext)) { App.prefs.setRetryPendingArtwork(true); break }
                if (Thread.currentThread().isInterrupted) break
                try { processAlbum(albumId, albumDao) }
                catch (e: Exception) { Log.w(TAG, "processPendingAlbums error albumId=${albumId}", e) }
            }
        }
        updatePlaylistArtwork(applicationContext, longArrayOf(-2L, -4L))
    }

    /**
     * Unknown or over-100-character names are unflagged without a lookup. The name is searched
     * with its suffix stripped, and both the raw and stripped names are used for matching.
     */
    private fun processAlbum(albumId: Long, albumDao: AlbumDao) {
        val album = albumDao.getAlbumWithArtist(albumId)
        val name = album.name
        val artistName = album.artist ?: ""
        val unknown = name == MediaStore.UNKNOWN_STRING || artistName == MediaStore.UNKNOWN_STRING
        val tooLong = name.length > 100 || artistName.length > 100
        if (unknown || tooLong) { albumDao.clearFlag(album.id, 1L); return }
        Log.i(TAG, "processPendingAlbum albumId=$albumId name=$name")
        updateNotification(name)
        val normalizedName = ArtworkUtils.stripTitleSuffix(name)
        // A failed search returns without clearFlag, unlike the no-match case below.
        val itunesAlbums = ArtworkUtils.searchItunesAlbums(normalizedName) ?: return
        var match = ArtworkUtils.findBestAlbumMatch(itunesAlbums, name, normalizedName, artistName)
        if (match == null) {
            val fallbackAlbums = ArtworkUtils.searchLastfmAlbums(normalizedName) ?: return
            match = ArtworkUtils.findBestAlbumMatch(fallbackAlbums, name, normalizedName, artistName)
            if (match == null) { albumDao.clearFlag(album.id, 1L); return }
        }
        val fileKey = ArtworkUtils.getAlbumKey(artistName, name) ?: return
        val artworkId = ArtworkUtils.cacheArtworkFromUrl(applicationContext, match.artworkUrl, fileKey)
        artworkId?.let { albumDao.updateArtwork(album.id, it) }
    }

    /**
     * As with albums, the download setting and the interrupt flag are rechecked before each
     * artist.
     */
    private fun processPendingArtists() {
        val artistDao = MediaDatabase.get(applicationContext).artistDao()
        val pendingArtists = artistDao.getArtistsByFlag(1L)
        Log.i(TAG, "processPendingArtists: ${pendingArtists.size} artists")
        for (artistId in pendingArtists) {
            if (!SettingsUtils.canDownloadArtwork(applicationContext)) { App.prefs.setRetryPendingArtwork(true); break }
            if (Thread.currentThread().isInterrupted) break
            try { processArtist(artistId, artistDao) }
            catch (e: Exception) { Log.w(TAG, "processPendingArtists error artistId=${artistId}", e) }
        }
    }

    private fun processArtist(artistId: Long, artistDao: ArtistDao) {
        val artistName = artistDao.getArtistName(artistId)
        Log.i(TAG, "processPendingArtist artistId=$artistId name=$artistName")
        updateNotification(artistName)
        // Various-artists, unknown and over-100-character names have their pending flag cleared without a lookup.
        if (artistName == applicationContext.getString(R.string.various_artists) ||
            artistName == MediaStore.UNKNOWN_STRING ||
            artistName.length > 100) {
            artistDao.clearFlag(artistId, 1L); return
        }
        // A failed search leaves the flag set; a found biography is stored even when no image
        // follows.
        val artistInfo = ArtworkUtils.searchArtistInfo(artistName) ?: return
        artistInfo.biography?.let { artistDao.setBiography(artistId, it) }
        val hasImage = artistInfo.imageUrl != null
        if (!hasImage) { artistDao.clearFlag(artistId, 1L); return }
        val imageBytes = ArtworkUtils.loadArtworkBytes(applicationContext, artistInfo.imageUrl)
        // A failed download or a placeholder image counts as no image, so the flag is cleared and
        // nothing is saved.
        if (imageBytes == null || ArtworkUtils.isPlaceholderArtwork(imageBytes)) {
            artistDao.clearFlag(artistId, 1L)
            return
        }
        saveArtistArtwork(applicationContext, artistId, artistName, imageBytes)
    }
}
