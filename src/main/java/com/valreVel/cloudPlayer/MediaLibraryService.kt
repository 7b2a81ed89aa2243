/*
 * Builds and keeps up the media library from local folders, the MediaStore, Dropbox, OneDrive and
 * Google Drive, and syncs ratings, play counts and playlists with an AirSync SQLite database.
 * Callers use the companion's start* helpers, which pass an Intent to dispatchIntent; it binds the
 * service on first use and queues intents until onServiceConnected replays them. onStartCommand
 * only posts each intent to one HandlerThread, so handleIntent runs jobs one at a time. Each
 * import turns a file or cloud entry into an ItemInfo and fills its metadata from the retriever,
 * the cloud metadata database or the provider. createContentValues then derives a Signature that
 * is used to skip duplicates before insertMedia writes rows in batches. When the queue is empty,
 * handleMessage unbinds, so the next dispatch binds again.
 */
package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.TrafficStats
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import android.util.Pair
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.MediaDatabase
import com.valreVel.db.models.Source
import com.valreVel.helpers.WebserviceHelper
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.models.Playlist
import com.valreVel.models.PlaylistItem
import com.valreVel.providers.NGMediaProviderUtil
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGMediaStore.SourceType
import com.valreVel.storage.DropboxActivity
import com.valreVel.storage.GoogleDriveClient
import com.valreVel.storage.OneDriveClient
import com.valreVel.sync.SyncService
import com.valreVel.util.BitmapUtils
import com.valreVel.util.StorageUtils
import com.valreVel.util.CompatUtils
import com.valreVel.util.ContentUtils
import com.valreVel.util.CryptoUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.PathUtils
import com.valreVel.util.PrefUtils
import com.valreVel.util.SQLiteUtils
import com.valreVel.util.StringUtils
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
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern
import kotlin.concurrent.withLock
import org.greenrobot.eventbus.EventBus

/**
 * Works as a bound service whose jobs run through Handler.Callback. handleMessage is the only
 * callback it handles, and it acts only on JOB_ID messages.
 */
class MediaLibraryService : Service(), Handler.Callback {
    companion object {
        private val TAG: String = "MediaLibraryService"
        /**
         * Set only in onServiceConnected and cleared in onServiceDisconnected and
         * unbindFromService. When it is set, dispatchIntent calls onStartCommand on it directly,
         * and isServiceRunning reports true.
         */
        private var instance: MediaLibraryService? = null
        private var importRunning: Boolean = false
        /**
         * Null means no bind is under way. dispatchIntent creates the list with the first intent
         * and starts binding. onServiceConnected replays the list and clears it, and
         * unbindFromService also clears it.
         */
        private var pendingImports: MutableList<Intent>? = null

        /**
         * Guards instance, pendingImports and ready across dispatchIntent, onServiceConnected and
         * unbindFromService. An intent dispatched while the connection is being set up is
         * therefore either queued before the replay or sent directly after it, never lost between
         * the two.
         */
        private val serviceLock = ReentrantLock()

        // Once bound, replays the intents that arrived before the service was available.
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(cn: ComponentName, binder: IBinder) {
                serviceLock.lock()
                try {
                    instance = (binder as LocalBinder).service
                    // onStartCommand only posts a message, so the replay returns quickly while the
                    // lock is held. The replayed intents then run in list order on the handler
                    // thread.
                    pendingImports?.forEach { instance!!.onStartCommand(it, 0, 0) }
                    pendingImports = null
                } finally {
                    serviceLock.unlock()
                }
            }

            override fun onServiceDisconnected(cn: ComponentName?) {
                Log.debug(TAG, "onServiceDisconnected")
                // pendingImports is left as it is here. A later dispatchIntent that finds instance
                // null appends to a non-null list and binds again only when the list is null.
                instance = null
            }
        }

        /**
         * Passed to startForeground by updateImportNotification, so every progress update replaces
         * the same notification.
         */
        val NOTIFICATION_ID: Int = 1378379300
        const val ACTION_IMPORT = "com.valreVel.action.SCAN_STORAGE"
        const val ACTION_SCAN_LOCAL_STORAGE = "com.valreVel.action.SCAN_LOCAL_STORAGE"
        const val ACTION_SCAN_CLOUD_STORAGE = "com.valreVel.action.SCAN_CLOUD_STORAGE"
        const val ACTION_EXPORT_PLAYLISTS = "com.valreVel.action.EXPORT_PLAYLISTS"
        const val ACTION_SCAN_AIRSYNC = "com.valreVel.action.SCAN_AIRSYNC"
        const val ACTION_SCAN_URI = "com.valreVel.action.SCAN_URI"
        const val EXTRA_PARCELABLE = "Parcelable"
        const val EXTRA_SOURCE_TYPE = "SourceType"
        const val EXTRA_PLAYLIST_ID = "PlaylistId"
        const val EXTRA_PLAYLISTS = "Playlists"
        /**
         * Carries the FLAG_ bits. Readers default it to 0 when it is absent, so startImport with
         * firstImport false and startCloudScan with flags 0 behave as if no flag were set.
         */
        private const val EXTRA_FLAGS = "Flags"
        /**
         * Bit values: FLAG_AUTO_IMPORT is 1, FLAG_CLOUD is 2, FLAG_RESET is 4, and
         * FLAG_BYPASS_DATA_CHECK below is 8. They are combined with or and tested with and.
         */
        const val FLAG_AUTO_IMPORT = 1 shl 0
        const val FLAG_CLOUD = 1 shl 1
        const val FLAG_RESET = 1 shl 2

        private const val SCAN_MESSAGE_ID: Int = 1032
        /**
         * Selection for the MediaStore audio query in importLocalMediaStore, so only rows the
         * platform marks as music are imported.
         */
        private const val AUDIO_SELECTION = "is_music == 1"
        /**
         * Holds the newest AirSync ModificationDate already applied to the library. A value of 0
         * means none, and scanAirSyncDatabase then treats the next full scan as the first sync.
         */
        private const val PREF_AIRSYNC_LAST_MODIFIED = "AirSyncLastModificationDate2"
        /**
         * Relative AirSync Location prefix. scanAirSyncDatabase replaces it with the valreVel
         * directory when the plain relative path is not readable.
         */
        private const val LEGACY_FILES_PATH = "android/data/com.valrevel.androidplayer/files/"
        /**
         * Once this pref is true, prepareAirSyncDatabase skips the MediaStore pruning step on
         * later calls.
         */
        private const val PREF_PRUNED_MTP_ENTRIES = "PrunedMtpEntries"
        /**
         * Monitor for prepareAirSyncDatabase, so two callers cannot rename, seed or touch the
         * AirSync files at the same time.
         */
        private val LOCK = Any()
        /**
         * Preference key for the number of non-local rows in the last successful metadata upload.
         * uploadMediaDatabase refuses to upload fewer rows than this.
         */
        val cacheCountKey: String = "LastMetadataCount"

        /**
         * Used both for the local copy under the preferred files dir and for the object under the
         * user's uid in Firebase Storage.
         */
        private const val METADATA_FILE_NAME: String = "metadata.sqlite3"

        /**
         * Projection shared by uploadMediaDatabase and fillCloudMetadata. Its order must stay in
         * step with the COLUMN_ indexes below, because both methods read cursors by position.
         */
        private val METADATA_COLUMNS = arrayOf(
            "SourceType",
            "RemoteId",
            "LocalPath",
            "RemotePath",
            "Type",
            "MimeType",
            "AudioCodec",
            "Title",
            "ArtistName",
            "ComposerName",
            "AlbumName",
            "AlbumArtistName",
            "GenreName",
            "TrackNumber",
            "Duration",
            "Year",
            "UserRating"
        )

        /**
         * Positions in METADATA_COLUMNS. Changing one list without the other makes the cursor
         * reads return the wrong columns.
         */
        private const val COLUMN_SOURCE_TYPE: Int = 0
        private const val COLUMN_REMOTE_ID: Int = 1
        private const val COLUMN_LOCAL_PATH: Int = 2
        private const val COLUMN_REMOTE_PATH: Int = 3
        private const val COLUMN_TYPE: Int = 4
        private const val COLUMN_MIME_TYPE: Int = 5
        private const val COLUMN_AUDIO_CODEC: Int = 6
        private const val COLUMN_TITLE: Int = 7
        private const val COLUMN_ARTIST_NAME: Int = 8
        private const val COLUMN_COMPOSER_NAME: Int = 9
        private const val COLUMN_ALBUM_NAME: Int = 10
        private const val COLUMN_ALBUM_ARTIST_NAME: Int = 11
        private const val COLUMN_GENRE_NAME: Int = 12
        private const val COLUMN_TRACK_NUMBER: Int = 13
        private const val COLUMN_DURATION: Int = 14
        private const val COLUMN_YEAR: Int = 15
        private const val COLUMN_USER_RATING: Int = 16

        /**
         * Compared against PathUtils.getExtension results by isMediaFile. VIDEO_EXTENSIONS join
         * these only while the videos screen is enabled.
         */
        private val AUDIO_EXTENSIONS = arrayOf(
            "m4a",
            "mp3",
            "flac",
            "ogg",
            "opus",
            "wav",
            "aac",
            "wma",
            "m4b",
            "dsf",
            "aiff",
            "aifc",
            "aif",
            "wv",
            "s3m",
            "xm",
            "mod",
            "it"
        )
        private val VIDEO_EXTENSIONS = arrayOf("mp4", "m4v", "mkv")
        /**
         * A file with one of these extensions goes to playlist import instead of media import.
         */
        private val PLAYLIST_EXTENSIONS = arrayOf("m3u", "m3u8")
        /**
         * Local and Dropbox imports flush when the pending list grows past this value, that is,
         * every 4 accepted rows.
         */
        private const val batchSize = 3

        /**
         * Google Drive and OneDrive imports flush when the pending list grows past this value,
         * that is, at 17 rows. OneDrive also waits for its 250 ms gap.
         */
        private const val BATCH_SIZE = 16
        /**
         * The what value for queued intents. handleMessage ignores any other value, and
         * hasMessages checks this one to decide when to unbind.
         */
        const val JOB_ID = 5
        /**
         * The import flags read by importMediaFromCloudStorage: a reset import scans everything,
         * and a cloud import opens the cloud metadata database first.
         */
        const val FLAG_FULL_SCAN = FLAG_RESET
        /**
         * Worked example: startImport with firstImport true sends 4 or 1, which is 5. The
         * full-scan bit is set and bit 2 is not, so that import does not open the cloud metadata
         * database.
         */
        const val FLAG_OPEN_METADATA_DB = FLAG_CLOUD
        /**
         * Lets the cloud import run even when SettingsUtils.canDownloadArtwork is false. The same
         * bit also lets uploadMediaDatabase run at the end of the import.
         */
        const val FLAG_BYPASS_DATA_CHECK = 1 shl 3
        /** The flags an automatic import runs with. */
        val defaultImportFlags: Int = FLAG_AUTO_IMPORT
        /**
         * Result of the last bindService call. unbindFromService calls unbindService only when
         * this is true.
         */
        private var ready: Boolean = false

        /** Uploading cloud metadata completed */
        @JvmStatic
        fun onMetadataUploaded(context: Context, numItems: Int, task: Task<*>) {
            // The count is stored under cacheCountKey only on success, so a failed upload leaves the
            // previously stored value in place.
            if (task.isSuccessful) {
                PrefUtils.setIntPref(context, cacheCountKey, numItems)
            } else {
                Log.e(TAG, "error uploading cloud metadata", task.exception)
            }
        }

        /** Updates the collection's DateModified and starts artwork processing after an import. */
        private fun markCollectionModified(context: Context, count: Int) {
            // A count of zero or less leaves the collection untouched and schedules no artwork
            // work.
            if (count > 0) {
                // update DateModified value
                val cvs = ContentValues()
                cvs.put("DateModified", System.currentTimeMillis())
                val uri: Uri = NGMediaStore.Collection.buildCollectionUri(-2L)
                context.contentResolver.update(uri, cvs, null, null)

                // Runs once per import pass, after the DateModified write, in addition to the
                // per-batch requests made in insertMedia.
                ArtworkService.scheduleMediaArtwork(context)
            }
        }

        /**
         * Reads tags from itemInfo.uri with DTMediaMetadataRetriever and writes the built
         * MediaMetadataCompat, artwork bytes, mime type, size and video flag back into itemInfo.
         * Returns false and leaves itemInfo unchanged when the retriever throws or the audio codec
         * parses as Unknown. The uri must be set, because it is dereferenced with !!.
         */
        fun extractItemMetadata(context: Context, itemInfo: ItemInfo): Boolean {
            var codec: NGMediaStore.AudioCodec = NGMediaStore.AudioCodec.Unknown
            val metadataBuilder = MediaMetadataCompat.Builder()
            val uri = itemInfo.uri!!
            // A file URI takes its name from the path. Other URIs use itemInfo.fileName, which the
            // cloud importers set.
            val isFile = "file" == uri.first.scheme
            val fileName = if (!isFile) itemInfo.fileName else File(uri.first.path).name
            val mmr = DTMediaMetadataRetriever()
            var data: ByteArray? = null
            var albumName: String? = null
            var albumArtist: String? = null
            var duration: String? = null
            var year: String? = null
            var trackStr: String? = null
            var discStr: String? = null
            var albumIsCompilationStr: String? = null
            var mimeType: String? = null
            var hasVideo = false
            var codecStr: String? = null
            var size = -1L
            try {
                val start = System.currentTimeMillis()
                Log.info(TAG, "importing: ${itemInfo.fileName}")
                // uri.second is the optional header map passed along with the data source.
                mmr.setDataSource(context, itemInfo.uri!!.first, itemInfo.uri!!.second)
                Log.info(TAG, "setDataSource took ${System.currentTimeMillis() - start}ms for ${itemInfo.fileName}")
                try {
                    // Catches Error rather than Exception, so a failure in the native picture read
                    // loses only the artwork, not the whole item.
                    data = mmr.embeddedPicture
                } catch (er: Error) {
                    Log.warn(TAG, "getEmbeddedPicture error", er)
                }
                val title = mmr.extractMetadata("title")
                if (!TextUtils.isEmpty(title)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                }
                val artist = mmr.extractMetadata("artist")
                if (!TextUtils.isEmpty(artist)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                }
                albumName = mmr.extractMetadata("album")
                albumArtist = mmr.extractMetadata("album_artist")
                val genre = mmr.extractMetadata("genre")
                if (!TextUtils.isEmpty(genre)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                }
                val composer = mmr.extractMetadata("composer")
                if (!TextUtils.isEmpty(composer)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_COMPOSER, composer)
                }
                duration = mmr.extractMetadata("duration")
                year = mmr.extractMetadata("date")
                trackStr = mmr.extractMetadata("track")
                discStr = mmr.extractMetadata("disc")
                albumIsCompilationStr = mmr.extractMetadata("compilation")
                mimeType = mmr.extractMetadata("mimetype")
                hasVideo = "1" == mmr.extractMetadata("has_video")
                codecStr = mmr.extractMetadata("codec_audio")
                if (codecStr != null) {
                    codec = NGMediaStore.AudioCodec.parse(codecStr)
                }
                val sizeStr = mmr.extractMetadata("size")
                // A missing or non-numeric size leaves -1. The later size > 0 check then keeps the
                // size the caller already put in itemInfo.
                size = sizeStr?.toLongOrNull() ?: -1L
                val starRatingStr = mmr.extractMetadata("star_rating")
                if (starRatingStr != null) {
                    try {
                        val starRating = starRatingStr.toInt()
                        // Only 1 to 5 stars are stored. A value of 0 or 6 is dropped, and a
                        // non-numeric value is caught below and dropped too.
                        if (starRating > 0 && starRating <= 5) {
                            metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING,
                                    RatingCompat.newStarRating(5, starRating.toFloat()))
                        }
                    } catch (e: Exception) {
                        // intentionally left blank
                    }

                }
                // itemInfo.fileName must be non-null whenever has_video is "1", because of the !!
                // here.
                if (hasVideo && itemInfo.fileName!!.endsWith(".m4a")) {
                    // .m4a files are treated as audio
                    hasVideo = false
                }
                // Embedded artwork wins. A video frame is taken only when there is no embedded
                // picture.
                if (data == null && hasVideo) {
                    try {
                        // File URIs ask for the frame at -1L and other URIs at 0L.
                        data = mmr.getFrameAtTime(if (isFile) -1L else 0L)
                    } catch (er: Error) {
                        Log.warn(TAG, "getFrameAtTime error", er)
                    }
                    if (data == null) {
                        Log.info(TAG, "failed to get frame from video: ${fileName!!}")
                    } else {
                        // check if we need to rotate the bitmap
                        val rotateStr = mmr.extractMetadata("rotate")
                        // The rotate tag applies only to the extracted frame, and only when
                        // BitmapUtils.rotate returns a result. A parse or rotate failure keeps the
                        // unrotated frame.
                        if (!TextUtils.isEmpty(rotateStr)) {
                            try {
                                val rotate = Integer.valueOf(rotateStr)
                                val rotatedBitmap = BitmapUtils.rotate(data, rotate)
                                if (rotatedBitmap != null) {
                                    data = rotatedBitmap
                                }
                            } catch (e: Exception) {
                                Log.warn(TAG, "error rotating embeddedPicture", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // IllegalStateException is logged at info level and any other exception as an
                // error. Both return false, and the finally block still releases the retriever.
                if (e is IllegalStateException) {
                    Log.info(TAG, String.format("error getting metadata: %s (%s)", fileName, e))
                } else {
                    Log.error(TAG, "error getting metadata: ${fileName!!}", e)
                }
                return false
            } finally {
                mmr.release()
            }
            // Checked after release. An item whose codec tag is missing or unrecognized is
            // rejected even when every other tag was read.
            if (codec == NGMediaStore.AudioCodec.Unknown) {
                Log.info(TAG, "ignoring file with unsupported codec=$codecStr, fileName=$fileName")
                // unknown audio codec, ignore file
                return false
            }
            // Both album fields go through dedupeSemicolonName, which also trims and cleans them.
            if (!TextUtils.isEmpty(albumName)) {
                albumName = dedupeSemicolonName(albumName)
            }
            if (!TextUtils.isEmpty(albumArtist)) {
                albumArtist = dedupeSemicolonName(albumArtist)
            }
            if (!TextUtils.isEmpty(duration)) {
                // Trimming with it <= ' ' removes spaces and control characters at both ends, so "
                // 2005 " parses as 2005 below.
                duration = duration!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(year)) {
                year = year!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(trackStr)) {
                trackStr = trackStr!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(discStr)) {
                discStr = discStr!!.trim { it <= ' ' }
            }
            var trackNumber = -1
            var discNumber = -1
            if (!TextUtils.isEmpty(duration)) {
                try {
                    // Duration is expected as a plain number. A value such as "3:20" fails toLong
                    // and is logged, and no duration is stored.
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration!!.toLong())
                } catch (e: Exception) {
                    Log.warn(TAG, "duration parse error: ${fileName!!}", e)
                }
            }
            var yearInt = -1
            if (!TextUtils.isEmpty(year)) {
                // Example: "2019-05-03" fails the first pattern, parses with the second and gives
                // 2019. "1999" fails both patterns and toInt gives 1999. "1999/2000" fails all
                // three attempts and gives -1.
                yearInt = try {
                    val yearDate = arrayOf("yyyy-MM-dd'T'hh:mm:ss'Z'", "yyyy-MM-dd")
                    var found = false
                    val yearValue: Int
                    var yearValueInt = -1
                    for (i in yearDate.indices) {
                        try {
                            // A new SimpleDateFormat is built for each pattern with the default
                            // locale. A parse failure throws, and the next pattern is tried.
                            val sdf = SimpleDateFormat(yearDate[i])
                            val c = Calendar.getInstance()
                            c.time = sdf.parse(year)
                            yearValueInt = c.get(Calendar.YEAR)
                            found = true
                            break
                        } catch (ignored: Exception) {

                        }

                    }
                    if (!found) {
                        yearValue = year!!.toInt()
                        yearValue
                    } else {
                        yearValueInt
                    }
                } catch (e: Exception) {
                    Log.warn(TAG, "year parse error: ${fileName!!}", e)
                    -1
                }

            }
            if (yearInt != -1) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, yearInt.toLong())
            }
            // A disc number can also come from the album name. Example: "Abbey Road (Disc 2)"
            // contains "(disc " in lowercase, the first digits before ')' give 2, and the album
            // becomes "Abbey Road".
            if (!TextUtils.isEmpty(albumName)) {
                val albumNameLC = albumName!!.lowercase(Locale.ROOT)
                var idx = albumNameLC.indexOf("(disc ")
                if (idx == -1) {
                    idx = albumNameLC.indexOf("(disk ")
                }
                if (idx != -1) {
                    // Without a closing ')' after the marker, the album name stays as it is and no
                    // disc is taken from it.
                    val endIdx = albumName.indexOf(')', idx)
                    if (endIdx != -1) {
                        discNumber = try {
                            val matcher = Pattern.compile("\\d+").matcher(albumName.substring(idx, endIdx))
                            if (matcher.find()) {
                                val dStr = matcher.group()
                                val discNumberTmp = dStr.toInt()
                                // A disc of 0 gives -1, but the name is still stripped below.
                                if (discNumberTmp > 0)
                                    discNumberTmp
                                else
                                    -1
                            } else
                                -1
                        } catch (e: Exception) {
                            Log.warn(TAG, "disc from albumName parse error: ${fileName!!}", e)
                            -1
                        }

                        // strip the disc from albumName
                        albumName = albumName.substring(0, idx).trim { it <= ' ' }
                    }
                }
            }
            if (!TextUtils.isEmpty(trackStr)) {
                // The disc tag is read only when a track tag exists. When it parses to a positive
                // number, it replaces any disc taken from the album name. Example: "2/3" becomes
                // 2.
                if (!TextUtils.isEmpty(discStr)) {
                    try {
                        var dstr = discStr!! // TODO: maybe check for separators other than '/'?
                        var idx = dstr.indexOf("/")
                        if (idx != -1) {
                            dstr = dstr.substring(0, idx).trim { it <= ' ' }
                        }
                        idx = dstr.toInt()
                        if (idx > 0) {
                            discNumber = idx
                        }
                    } catch (e: Exception) {
                        Log.warn(TAG, "disc parse error: ${fileName!!}", e)
                    }

                }

                // Example: "5/12" becomes 5. "A5" throws and gives -1, so no track number is
                // stored.
                trackNumber = try {
                    var tstr = trackStr!!
                    val idx = tstr.indexOf("/") // TODO: maybe check for separators other than '/'?
                    if (idx != -1) {
                        tstr = tstr.substring(0, idx).trim { it <= ' ' }
                    }
                    tstr.toInt()
                } catch (e: Exception) {
                    Log.warn(TAG, "track parse error: ${fileName!!}", e)
                    -1
                }
            }
            if (discNumber != -1) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNumber.toLong())
            }
            if (trackNumber != -1) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber.toLong())
            }
            // A compilation flag of "1" replaces any album artist tag with the localized various
            // artists string.
            if ("1" == albumIsCompilationStr) {
                albumArtist = context.getString(R.string.various_artists)
            }
            if (!TextUtils.isEmpty(albumName)) {
                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
            }
            if (!TextUtils.isEmpty(albumArtist)) {
                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)
            }
            // The codec is stored through MediaCompat under the CODEC_AUDIO key.
            // createContentValues checks that key before any mime or extension lookup.
            MediaCompat.putLongViaReflection(metadataBuilder, "android.media.metadata.CODEC_AUDIO",
                    codec.value.toLong())
            if (size > 0) {
                itemInfo.size = size
            }
            // mimeType is overwritten even when the tag is missing, so a value the caller supplied
            // becomes null in that case.
            itemInfo.mimeType = mimeType
            // isFolder carries the video flag. When it is true, createContentValues stores Type as
            // Video and builds a V| signature.
            itemInfo.isFolder = hasVideo
            itemInfo.metadata = metadataBuilder.build()
            itemInfo.data = data
            return true
        }

        /**
         * Prepares the AirSync folder for scanAirSyncDatabase. It installs a pending .new
         * database, seeds a missing one from the app assets, prunes MediaStore entries once,
         * refreshes the storage folders and touches the androidPlayer file.
         */
        fun prepareAirSyncDatabase(context: Context) {
            synchronized(LOCK) {
                val baseDir = FileUtils.getValreVelDir(context)
                Log.info(TAG, "sync dir: " + baseDir.path)
                val syncDir = File(baseDir, "valreVel")
                val dbPath = File(syncDir, "MediaDatabase.sqlite3")
                val newDbPath = File(syncDir, "MediaDatabase.sqlite3.new")
                val validFile = File(syncDir, "MediaDatabase.sqlite3.valid")
                // The .new file is taken only when the .valid marker sits beside it. The old
                // database is deleted first, and the marker is removed only after the rename
                // succeeds, so a failed rename leaves both files for the next call.
                if (newDbPath.exists() && validFile.exists()) {
                    if (dbPath.exists()) {
                        dbPath.delete()
                    }
                    if (!newDbPath.renameTo(dbPath)) {
                        Log.error(TAG, "prepAirSyncDatabase: error renaming .new database file")
                    } else {
                        Log.info(TAG, "prepAirSyncDatabase: renamed .new database file")
                        validFile.delete()
                    }
                }
                // Also reached after a failed rename, since the old file was already deleted. The
                // asset copy then provides a fresh database.
                if (!dbPath.exists()) {
                    if (!syncDir.exists() && !syncDir.mkdir()) {
                        Log.error(TAG, "prepAirSyncDatabase: cannot create dir: " + syncDir.path)
                    }
                    var dbSeed: InputStream? = null
                    try {
                        dbSeed = context.assets.open("sql/AirSync.sqlite3")
                        if (!FileUtils.copyToFile(dbSeed!!, dbPath)) {
                            Log.error(TAG, "prepAirSyncDatabase: error seeding " + dbPath.path)
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "prepAirSyncDatabase: error seeding AirSync db file", e)
                    } finally {
                        MiscUtils.closeQuietly(dbSeed)
                    }
                }
                // The pref is set after the loop even when a delete threw, so the pruning runs at
                // most once.
                if (!PrefUtils.getCachedBoolean(context, PREF_PRUNED_MTP_ENTRIES, false)) {
                    for (dir in FileUtils.getStorageRoots(context)) {
                        try {
                            // The selection matches the MediaStore entry for the root's "valreVel"
                            // folder and every entry below it. A sibling such as "valreVelBackup"
                            // is not matched.
                            context.contentResolver.delete(
                                MediaStore.Files.getContentUri("external"), "_data = ? OR _data LIKE ?", arrayOf(dir.path + File.separator + "valreVel", dir.path + File.separator + "valreVel" + File.separator + "%")
                            )
                        } catch (e: Exception) {
                            Log.exception(TAG, "prepAirSyncDatabase: error pruning MTP entries", e)
                        }
                    }
                    PrefUtils.setBooleanPref(context, PREF_PRUNED_MTP_ENTRIES, true)
                }
                // Runs before the androidPlayer step below. getStorageDirectories deletes any
                // androidPlayer file in the folders it returns, so when syncDir is one of them the
                // file is created again here.
                for (dir in getStorageDirectories(context)) {
                    NGMediaProviderUtil.refreshFolder(context, dir)
                }
                try {
                    val androidPlayer = File(syncDir, "androidPlayer")
                    if (!androidPlayer.exists()) {
                        androidPlayer.createNewFile()
                    } else {
                        // Grow and shrink the file so it gets written to
                        val rf = RandomAccessFile(androidPlayer, "rw")
                        val len = rf.length()
                        // Growing the file by one byte and restoring its length writes to it
                        // without changing its contents.
                        rf.setLength(len + 1)
                        rf.setLength(len)
                        rf.close()
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "prepAirSyncDatabase: error creating androidPlayer file", e)
                }
                // The sync folder is refreshed last, after the database and the androidPlayer file
                // are in place.
                NGMediaProviderUtil.refreshFolder(context, syncDir)
            }
        }

        /**
         * Trims and cleans a tag value and collapses a repeated first value. Example: "A;A;B"
         * gives "A" because the first two parts match, while "A;B" and ";A" stay as they are. name
         * must not be null, so callers check for emptiness first.
         */
        fun dedupeSemicolonName(name: String?): String {
            val cleanName = StringUtils.cleanName(name!!.trim { it <= ' ' })!!
            val semicolon = cleanName.indexOf(';')
            if (semicolon > 0) {
                // A name like "A;A" is reduced to "A"
                val values = cleanName.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (values.size > 1 && values[0] == values[1]) {
                    return cleanName.substring(0, semicolon)
                }
            }
            return cleanName
        }

        /**
         * Rebuilds metadata.sqlite3 from every non-local library row and uploads it to Firebase
         * Storage under the signed-in user's uid. Requires hasTwistpass and a Firebase user.
         * onMetadataUploaded stores numItems only when the upload succeeds.
         */
        fun uploadMediaDatabase(context: Context) {
            if (!PremiumUtils.hasTwistpass(context)) return
            val user = FirebaseAuth.getInstance().currentUser ?: return
            val selectionArgs = arrayOf(NGMediaStore.SourceType.Local.value.toString())
            val mediaUri = NGMediaStore.Media.CONTENT_URI
            val numItems = ContentUtils.countRows(context, mediaUri, "SourceType!=?", selectionArgs)
            val cachedSize = PrefUtils.getCachedInt(context, cacheCountKey, 0)
            // This skips the upload when there are no non-local rows, or when the count dropped
            // below the value cached under cacheCountKey. That keeps a smaller library from replacing a
            // larger one.
            if (numItems == 0 || numItems < cachedSize) {
                return
            }
            val dbFile = File(FileUtils.getPreferredFilesDir(context), METADATA_FILE_NAME)
            val metaDb: SQLiteDatabase
            try {
                // The old file is deleted first, so each upload is a full snapshot rather than a
                // merge.
                dbFile.delete()
                metaDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
                if (!SQLiteUtils.tableExists(metaDb, "Media")) {
                    metaDb.execSQL("CREATE TABLE IF NOT EXISTS Media (\n" +
                        "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "    SourceType INTEGER,\n" +
                        "    RemoteId TEXT,\n" +
                        "    LocalPath TEXT UNIQUE,\n" +
                        "    RemotePath TEXT,\n" +
                        "    Type INTEGER NOT NULL,\n" +
                        "    MimeType TEXT,\n" +
                        "    AudioCodec INTEGER,\n" +
                        "    Title TEXT NOT NULL,\n" +
                        "    ArtistName TEXT,\n" +
                        "    ComposerName TEXT,\n" +
                        "    AlbumName TEXT,\n" +
                        "    AlbumArtistName TEXT,\n" +
                        "    GenreName TEXT,\n" +
                        "    TrackNumber INTEGER,\n" +
                        "    Duration INTEGER,\n" +
                        "    Year INTEGER,\n" +
                        "    UserRating INTEGER\n" +
                        ");")
                }
            } catch (e: Exception) {
                Log.exception(TAG, "error creating database", e)
                return
            }
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(
                    mediaUri,
                    METADATA_COLUMNS,
                    "SourceType!=?",
                    selectionArgs,
                    "SortTitle COLLATE UNICODE"
                )
                // This return still passes through the finally block, which closes both the
                // database and the cursor.
                if (cursor == null || cursor.count == 0) {
                    return
                }
                val values = ContentValues()
                // All inserts share one transaction. If insertOrThrow fails, for example on a
                // repeated LocalPath under the UNIQUE constraint, endTransaction rolls back and
                // the outer catch returns before any upload.
                metaDb.beginTransaction()
                try {
                    while (cursor.moveToNext()) {
                        values.clear()
                        values.put("SourceType", cursor.getInt(COLUMN_SOURCE_TYPE))
                        values.put("RemoteId", cursor.getString(COLUMN_REMOTE_ID))
                        // Indexes 2 and 3 are COLUMN_LOCAL_PATH and COLUMN_REMOTE_PATH. NULL paths
                        // are left unset.
                        if (!cursor.isNull(2)) {
                            values.put("LocalPath", cursor.getString(COLUMN_LOCAL_PATH))
                        }
                        if (!cursor.isNull(3)) {
                            values.put("RemotePath", cursor.getString(COLUMN_REMOTE_PATH))
                        }
                        values.put("Type", cursor.getInt(COLUMN_TYPE))
                        if (!cursor.isNull(COLUMN_MIME_TYPE)) {
                            values.put("MimeType", cursor.getString(COLUMN_MIME_TYPE))
                        }
                        values.put("AudioCodec", cursor.getInt(COLUMN_AUDIO_CODEC))
                        values.put("Title", cursor.getString(COLUMN_TITLE))
                        val artistName: String? = cursor.getString(COLUMN_ARTIST_NAME)
                        val composerName: String? = cursor.getString(COLUMN_COMPOSER_NAME)
                        val albumName: String? = cursor.getString(COLUMN_ALBUM_NAME)
                        val albumArtistName: String? = cursor.getString(COLUMN_ALBUM_ARTIST_NAME)
                        val genreName: String? = cursor.getString(COLUMN_GENRE_NAME)
                        // The "<unknown>" placeholder is not copied, so those columns stay NULL in
                        // the uploaded file and fillCloudMetadata skips them.
                        if ("<unknown>" != artistName) {
                            values.put("ArtistName", artistName)
                        }
                        if ("<unknown>" != composerName) {
                            values.put("ComposerName", composerName)
                        }
                        if ("<unknown>" != albumName) {
                            values.put("AlbumName", albumName)
                        }
                        if ("<unknown>" != albumArtistName) {
                            values.put("AlbumArtistName", albumArtistName)
                        }
                        if ("<unknown>" != genreName) {
                            values.put("GenreName", genreName)
                        }
                        if (!cursor.isNull(COLUMN_TRACK_NUMBER)) {
                            values.put("TrackNumber", cursor.getInt(COLUMN_TRACK_NUMBER))
                        }
                        if (!cursor.isNull(COLUMN_DURATION)) {
                            values.put("Duration", cursor.getLong(COLUMN_DURATION))
                        }
                        if (!cursor.isNull(COLUMN_YEAR)) {
                            values.put("Year", cursor.getInt(COLUMN_YEAR))
                        }
                        if (!cursor.isNull(COLUMN_USER_RATING)) {
                            values.put("UserRating", cursor.getInt(COLUMN_USER_RATING))
                        }
                        metaDb.insertOrThrow("Media", null, values)
                    }
                    metaDb.setTransactionSuccessful()
                } finally {
                    metaDb.endTransaction()
                }
                // The index on RemoteId and SourceType is built after the bulk insert.
                // fillCloudMetadata queries by those two columns.
                metaDb.execSQL("CREATE INDEX IF NOT EXISTS MediaRemoteIdIndex ON Media (RemoteId, SourceType);")
            } catch (e: Exception) {
                Log.exception(TAG, "error generating database", e)
                return
            } finally {
                MiscUtils.closeQuietly(metaDb)
                MiscUtils.closeCursor(cursor)
            }
            val storage = FirebaseStorage.getInstance()
            val fileRef = storage.getReference(user.uid).child(METADATA_FILE_NAME)
            // The listener runs after this method has returned. dbFile stays on disk until the
            // next upload deletes it.
            fileRef.putFile(Uri.fromFile(dbFile)).addOnCompleteListener { task -> onMetadataUploaded(context, numItems, task) }
        }

        /**
         * A null file sends no extra, so handleIntent passes null and scanAirSyncDatabase runs a
         * full scan. A MediaUpdate or PlaylistUpdate pushes that one change instead.
         */
        fun startAirSyncScan(context: Context, file: Parcelable?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_AIRSYNC
            if (file != null) {
                intent.putExtra(EXTRA_PARCELABLE, file)
            }
            dispatchIntent(context, intent)
        }

        /**
         * The source type is sent as its value and read back in handleIntent as an index into
         * SourceType.values(). No extra means all three cloud sources.
         */
        fun startCloudScan(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_CLOUD_STORAGE
            if (sourceType != null) {
                intent.putExtra(EXTRA_SOURCE_TYPE, sourceType.value)
            }
            if (flags != 0) {
                intent.putExtra(EXTRA_FLAGS, flags)
            }
            dispatchIntent(context, intent)
        }

        fun startLocalScan(context: Context) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_LOCAL_STORAGE
            dispatchIntent(context, intent)
        }

        /**
         * Without an id, handleIntent reads -1 and exports every normal collection.
         */
        fun startPlaylistExport(context: Context, collectionId: Long?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_EXPORT_PLAYLISTS
            if (collectionId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, collectionId)
            }
            dispatchIntent(context, intent)
        }

        /**
         * Binds lazily. The first intent that finds no instance starts bindService and waits in
         * pendingImports, and later intents join the list until onServiceConnected replays them.
         * With an instance bound, the intent goes straight to onStartCommand. If bindService
         * returns false, the list stays set and later calls keep appending until unbindFromService
         * clears it.
         */
        fun dispatchIntent(context: Context, intent: Intent) {
            // The application context is used for binding, so the connection does not hold on to
            // the caller's context.
            val appContext = context.applicationContext
            serviceLock.withLock {
                if (instance == null) {
                    if (pendingImports == null) {
                        pendingImports = mutableListOf<Intent>(intent)
                        ready = appContext.bindService(Intent(appContext, MediaLibraryService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
                        if (!ready) {
                            Log.error(TAG, "error binding to MediaLibraryService")
                        }
                    } else {
                        pendingImports?.add(intent)
                    }
                } else {
                    instance?.onStartCommand(intent, 0, 0)
                }
            }
        }

        /**
         * A first import sends FLAG_RESET or defaultImportFlags, which is 5. Otherwise no flags
         * are sent, and every flag test reads 0.
         */
        fun startImport(context: Context, firstImport: Boolean) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_IMPORT
            if (firstImport) {
                intent.putExtra(EXTRA_FLAGS, FLAG_RESET or defaultImportFlags)
            }
            dispatchIntent(context, intent)
        }

        fun startWithUri(context: Context, uri: Uri) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = ACTION_SCAN_URI
            intent.data = uri
            dispatchIntent(context, intent)
        }

        /**
         * Called when the handler queue is empty and from onTimeout. It also drops instance and
         * pendingImports, so intents still waiting in the list are discarded and the next
         * dispatchIntent binds again.
         */
        fun unbindFromService(context: Context) {
            val appContext = context.applicationContext
            serviceLock.withLock {
                try {
                    if (ready) {
                        appContext.unbindService(serviceConnection)
                    }
                } catch (e: IllegalArgumentException) {
                    // unbindService throws IllegalArgumentException when the connection is not
                    // registered. The exception is only reported to Crashlytics and the state is
                    // still reset below.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                pendingImports = null
                ready = false
                instance = null
            }
        }

        /**
         * Points an existing row at a new local file. Any result other than exactly one updated
         * row is logged as an error.
         */
        fun updateLocalPath(context: Context, mediaId: Long, localPath: String, folderPath: String?) {
            val values = ContentValues(2)
            values.put("LocalPath", localPath)
            if (folderPath != null) {
                values.put("FolderPath", folderPath)
            }
            if (1 != context.contentResolver.update(NGMediaStore.Media.buildMediaUri(mediaId), values, null, null)) {
                Log.error(TAG, "error updating mediaId=$mediaId with localPath=$localPath")
            }
        }

        /**
         * Returns one valreVel folder per secondary storage volume, created under the volume root
         * or, failing that, under the app's files dir on that volume. The primary volume adds no
         * folder.
         */
        private fun getStorageDirectories(context: Context): Array<File> {
            val dirs = arrayListOf<File>()
            val externalFilesDirs = FileUtils.getExternalFilesDirs(context)
            val primaryDir = StorageUtils.getStorageDirectory()
            val primaryRootDir = primaryDir.path
            for (orgPath in externalFilesDirs) {
                val rootDir = FileUtils.toStorageRoot(context, orgPath)
                // A files dir whose root or own path equals the primary storage path counts as
                // primary. It is skipped after its hiddenVolume placeholder is removed.
                val path = if ((primaryRootDir != rootDir.path)
                    && (primaryRootDir != orgPath.path)
                ) {
                    rootDir
                } else {
                    val dir = File(primaryDir, "valreVel/hiddenVolume")
                    if (dir.exists()) {
                        // File.delete removes a directory only when it is empty, so a non-empty
                        // placeholder stays.
                        dir.delete()
                    }
                    continue
                }
                // The storage root is tried first, then the app's own files dir. The first parent
                // where a valreVel folder exists or can be created wins, so each volume adds at
                // most one entry.
                for (parent in listOf(path, orgPath)) {
                    val dir = File(parent, "valreVel")
                    if (!dir.exists()) {
                        // A folder that cannot be created sends the loop on to the next parent. If
                        // both parents fail, the volume adds nothing.
                        if (!dir.mkdir()) {
                            continue
                        }
                    }
                    // delete old placeholder folders
                    val oldHiddenDoubleTwsitReference = File(dir, "hiddenVolume")
                    if (oldHiddenDoubleTwsitReference.exists()) {
                        oldHiddenDoubleTwsitReference.delete()
                    }
                    val oldAndroidPlayerReference = File(dir, "androidPlayer")
                    if (oldAndroidPlayerReference.exists()) {
                        oldAndroidPlayerReference.delete()
                    }
                    dirs.add(dir)
                    break
                }
            }
            return dirs.toTypedArray()
        }

        /**
         * Writes each normal collection, or only singleCollectionId when it is not -1, as an .m3u
         * file in the playlist export dir. Each file holds #EXTM3U, a #name= line and then, for
         * each member in PlayOrder, a #filesig= line followed by the local path.
         */
        private fun exportPlaylists(context: Context, singleCollectionId: Long) {
            val playlistsDir = NGMediaProviderUtil.getPlaylistExportDir(context)
            var where = "Type=?"
            // The type filter uses the Normal ordinal, formatted as a string for the selection
            // argument.
            val whereArgs = arrayListOf(NGMediaStore.CollectionType.Normal.ordinal.toString())
            if (singleCollectionId != -1L) {
                where =
                    "${where} AND _id=?"
                whereArgs.add(singleCollectionId.toString())
            }
            val resolver = context.contentResolver
            var cur = resolver.query(
                NGMediaStore.Collection.COLLECTION_URI, arrayOf(
                    "_id", "Name",
                ), where, whereArgs.toTypedArray(), null
            )

            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        var writer: BufferedWriter? = null
                        val id = cur.getLong(0)
                        val name = cur.getString(1)
                        val cur2 = resolver.query(
                            NGMediaStore.Collection.Members.buildMembersUri(id),
                            arrayOf("MediaInfo.Signature", "LocalPath"),
                            null, null, "PlayOrder"
                        )
                        // A failed member query skips only this collection, and the outer loop
                        // goes on.
                        if (cur2 == null) {
                            Log.e(TAG, "exportPlaylists error getting items for collection ${id}")
                            continue
                        }
                        try {
                            val size = cur2.count
                            // An empty collection writes no file, so an earlier export of it stays
                            // on disk.
                            if (size != 0) {
                                val exportFile = File(
                                    playlistsDir, FileUtils.stripReservedChars(name) + ".m3u"
                                )
                                exportFile.exists().let { if (it) exportFile.delete() }
                                writer = BufferedWriter(FileWriter(exportFile))
                                writer.write("#EXTM3U")
                                writer.newLine()
                                writer.write("#name=$name")
                                writer.newLine()
                                while (cur2.moveToNext()) {
                                    val fileSig = cur2.getString(0)
                                    // A member without a local path writes an empty line after its
                                    // #filesig line, so every signature is still followed by one
                                    // path line.
                                    val localPath = cur2.getString(1) ?: ""
                                    writer.write("#filesig=$fileSig")
                                    writer.newLine()
                                    writer.write(localPath)
                                    writer.newLine()
                                }
                                Log.i(
                                    TAG,
                                    "exportPlaylists exported ${size} items to: ${exportFile.path}"
                                )
                            }
                        } catch (e: Exception) {
                            Log.e(
                                TAG,
                                "exportPlaylists error processing items for collection ${id}",
                                e
                            )
                        } finally {
                            // Both are closed per collection in finally, so a failing playlist
                            // does not leave its cursor or writer open.
                            MiscUtils.closeCursor(cur2)
                            MiscUtils.closeQuietly(writer)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "exportPlaylists error", e)
                } finally {
                    MiscUtils.closeCursor(cur)
                }
            } else {
                Log.e(TAG, "exportPlaylists null cursor")
                return
            }

            Log.i(TAG, "exportPlaylists completed")
        }

        /**
         * Turns an ItemInfo into library row values. It extracts tags when metadata is missing,
         * picks the codec, cleans the text fields, falls back to the file name for the title,
         * derives the Signature and sets Flags. Returns null when extraction fails or the
         * signature cannot be encoded.
         */
        private fun createContentValues(context: Context, info: ItemInfo): ContentValues? {
            var nodata = false
            // nodata records that the tags were read here rather than supplied by the caller, and
            // it feeds the Flags value below.
            if (info.metadata == null) {
                nodata = true
                if (!extractItemMetadata(context, info)) {
                    return null
                }
            }

            val meta = info.metadata!!

            var title = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            var artist = meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            var album = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            var albumArtist = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            var genre = meta.getString(MediaMetadataCompat.METADATA_KEY_GENRE)
            var composer = meta.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
            val trackNo = meta.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            val discNo = meta.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
            val duration = meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            val rating = meta.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
            val year = meta.getLong(MediaMetadataCompat.METADATA_KEY_YEAR)

            // A codec stored by extractItemMetadata or fillCloudMetadata wins. Otherwise the mime
            // type is looked up first, and when it is null or not in the map, the extension from
            // PathUtils.getFileExtension is looked up in the same map. A miss on both gives
            // Unknown. Example: mime "audio/x-foo" falls through to the extension lookup.
            val codec: NGMediaStore.AudioCodec =
                if (meta.containsKey("android.media.metadata.CODEC_AUDIO")) {
                    NGMediaStore.AudioCodec.values()[meta.getLong("android.media.metadata.CODEC_AUDIO")
                        .toInt()]
                } else {
                    val codecMap = hashMapOf<String, NGMediaStore.AudioCodec>().apply {
                        put("audio/mpeg", NGMediaStore.AudioCodec.Mp3)
                        put("mp3", NGMediaStore.AudioCodec.Mp3)
                        put("audio/aac", NGMediaStore.AudioCodec.Aac)
                        put("audio/mp4", NGMediaStore.AudioCodec.Aac)
                        put("m4a", NGMediaStore.AudioCodec.Aac)
                        put("m4b", NGMediaStore.AudioCodec.Aac)
                        put("audio/wav", NGMediaStore.AudioCodec.Pcm)
                        put("wav", NGMediaStore.AudioCodec.Pcm)
                        put("audio/aiff", NGMediaStore.AudioCodec.Pcm)
                        put("aiff", NGMediaStore.AudioCodec.Pcm)
                        put("aifc", NGMediaStore.AudioCodec.Pcm)
                        put("aif", NGMediaStore.AudioCodec.Pcm)
                        put("audio/ogg", NGMediaStore.AudioCodec.Vorbis)
                        put("ogg", NGMediaStore.AudioCodec.Vorbis)
                        put("opus", NGMediaStore.AudioCodec.Opus)
                        put("audio/flac", NGMediaStore.AudioCodec.Flac)
                        put("flac", NGMediaStore.AudioCodec.Flac)
                        put("audio/x-ms-wma", NGMediaStore.AudioCodec.WmaV2)
                        put("wma", NGMediaStore.AudioCodec.WmaV2)
                    }
                    info.let { info ->
                        info.mimeType?.let { codecMap[it] } ?: run {
                            val extension = info.fileName?.let { fileName ->
                                PathUtils.getFileExtension(fileName)
                            }
                            extension?.let { codecMap[it] }
                        }
                    }
                } ?: NGMediaStore.AudioCodec.Unknown

            // fix up metadata
            if (!title.isNullOrEmpty()) {
                title = dedupeSemicolonName(title)
            }
            if (!artist.isNullOrEmpty()) {
                artist = dedupeSemicolonName(artist)
            }
            if (!album.isNullOrEmpty()) {
                album = dedupeSemicolonName(album)
            }
            if (!albumArtist.isNullOrEmpty()) {
                albumArtist = dedupeSemicolonName(albumArtist)
            }
            if (!genre.isNullOrEmpty()) {
                genre = dedupeSemicolonName(genre)
            }
            if (!composer.isNullOrEmpty()) {
                composer = dedupeSemicolonName(composer)
            }
            // A missing artist is only logged. The row is still built, with a null ArtistName.
            if (artist.isNullOrEmpty()) {
                if (!title.isNullOrEmpty()) {
                    Log.i(TAG, "no artist tag found: ${info.fileName!!}")
                } else {
                    Log.i(TAG, "neither title nor artist tag found: ${info.fileName!!}")
                }
            }

            // fix up title
            if (title.isNullOrEmpty()) {
                title = info.fileName!!
                // Cuts at the last dot: "01.Intro.mp3" becomes "01.Intro".
                val idx = title.lastIndexOf('.')
                if (idx != -1) {
                    title = title.substring(0, idx)
                }
            }
            // normalize
            if (!genre.isNullOrEmpty()) {
                genre = NGMediaProviderUtil.normalizeGenre(genre)
            }

            // A video hashes its location: the URI string, else folderPath/fileName, else
            // remoteId, else a random UUID, so a video with none of these gets a new signature
            // each time. Audio hashes its tags, so files with equal tags share one signature.
            val hashBuilder = StringBuilder()
            if (info.isFolder) {
                hashBuilder.append("V|")
                if (info.uri != null) {
                    val docFile = info.uri!!.first
                    hashBuilder.append(docFile.toString())
                } else if (info.fileName != null && info.folderPath != null) {
                    hashBuilder.append(info.folderPath)
                    hashBuilder.append("/")
                    hashBuilder.append(info.fileName)
                } else if (info.remoteId != null) {
                    hashBuilder.append(info.remoteId)
                } else {
                    hashBuilder.append(UUID.randomUUID().toString())
                }
            } else {
                // Example: title "Intro", no artist, album "Live" and track 3 give
                // "A|intro|<unknown>|live|3". A missing track reads 0 from getLong. The disc
                // number is not part of the key.
                hashBuilder.append("A|")
                hashBuilder.append(title!!.lowercase(Locale.ROOT))
                hashBuilder.append("|")
                hashBuilder.append(if (artist.isNullOrEmpty()) "<unknown>" else artist.lowercase(Locale.ROOT))
                hashBuilder.append("|")
                hashBuilder.append(if (album.isNullOrEmpty()) "<unknown>" else album.lowercase(Locale.ROOT))
                hashBuilder.append("|")
                hashBuilder.append(trackNo.toString())
            }

            var signature: String?
            try {
                // The UTF-8 bytes are digested to hex by CryptoUtils. An encoding failure returns
                // null, and the caller skips the item.
                signature = CryptoUtils
                    .digestHex(hashBuilder.toString().toByteArray(charset("UTF-8")))
            } catch (e: Exception) {
                Log.e(TAG, "encoding error", e)
                return null
            }

            val values = ContentValues()
            values.put("Signature", signature)
            values.put("DateAdded", System.currentTimeMillis())
            info.fileName?.let { values.put("FileName", it) }
            if (info.size > 0) {
                values.put("Size", info.size)
            }
            values.put("Type",
                if (info.isFolder) NGMediaStore.MediaType.Video.value else NGMediaStore.MediaType.Audio.value)
            values.put("MimeType", info.mimeType)
            values.put("AudioCodec", codec.value)
            values.put("Title", title)
            values.put("SortTitle", StringUtils.stripLeadingArticle(title))
            values.put("ArtistName", artist)
            values.put("ComposerName", composer)
            values.put("AlbumName", album)
            values.put("AlbumArtistName", albumArtist)
            values.put("GenreName", genre)
            // Disc and track share one column. Track 5 on disc 2 stores 2005, and a missing disc
            // reads 0, so track 5 alone stores 5. fillCloudMetadata splits the value back with %
            // 1000 and / 1000. A track of 0 or less stores nothing.
            if (trackNo > 0) {
                values.put(
                    "TrackNumber", trackNo + discNo * 1000
                )
            }
            if (duration > 0) {
                values.put("Duration", duration)
            }
            if (year > 0) {
                values.put("Year", year)
            }
            if (rating != null) {
                if (rating.ratingStyle == RatingCompat.RATING_5_STARS) {
                    values.put("UserRating", rating.starRating.toInt())
                }
            }
            // Flags is 3 when artwork bytes are present. Without artwork it is 5 when the tags
            // were extracted here and 1 when the metadata came with the item.
            values.put(
                "Flags",
                if (info.data != null) 3L else if (nodata) 5L else 1L
            )
            return values
        }

        private fun getCollectionNameMap(
            context: Context
        ): HashMap<Long, String>? {
            // Maps collection _id to Name for normal collections. Result may be null.
            val nameMap = ContentUtils.queryValuesByColumn(
                context,
                NGMediaStore.Collection.COLLECTION_URI, "Name",
                "Type=?",
                arrayOf(NGMediaStore.CollectionType.Normal.value.toString()),
                null
            ) ?: return null
            // The queried map is keyed by name, so swapping keys and values gives an id-to-name
            // map with one id per name. Callers test names with containsValue.
            return nameMap.entries.associateTo(HashMap()) { it.value to it.key }
        }

        /**
         * Example: "a/b" and "x.mp3" give "/a/b/x.mp3", null gives "/x.mp3", and "/a/" gives
         * "/a/x.mp3".
         */
        private fun joinPath(folderPath: String?, fileName: String): String {
            var pathBuilder = folderPath ?: "/"
            if (!pathBuilder.startsWith("/")) {
                pathBuilder = "/" + pathBuilder
            }
            if (!pathBuilder.endsWith("/")) {
                pathBuilder += "/"
            }
            return pathBuilder + fileName
        }

        /**
         * Finds the Source row for a type and optional info, and inserts one when none exists.
         * When info is given but no row matches it, the elvis falls back to findIdByType, so any
         * row of that type is returned before a new one is inserted. An insert result of -1 gives
         * null.
         */
        private fun getOrCreateSourceId(
            context: Context,
            type: NGMediaStore.SourceType, info: String? = null
        ): Long? {
            val sourceDao = MediaDatabase.get(context).sourceDao()
            var id = info?.let {
                sourceDao.findIdByTypeAndInfo(type.value, it)
            } ?: run {
                sourceDao.findIdByType(type.value)
            }
            if (id == null) {
                id = sourceDao.insert(
                    Source(null, type.value, info)
                )
            }
            if (id == -1L) {
                Log.e(TAG, "error getting sourceId")
                return null
            }
            return id
        }

        /**
         * Copies device playlists into the library when local media import is on. Each playlist is
         * matched to an existing collection by name. With auto-import off only new names are
         * created; with it on, existing playlists get their members replaced.
         */
        fun importPlaylists(context: Context, firstImport: Boolean) {
            if (SettingsUtils.isLocalMediaImport(context)) {
                SystemClock.sleep(1000)
                val localizedCollectionMap = getCollectionNameMap(context)
                if (localizedCollectionMap != null) {
                    // Only the first import passes the favorites playlist name to
                    // getDevicePlaylists.
                    val favoritesName = if (firstImport) {
                        arrayListOf(NGMediaProviderUtil.getFavoritesPlaylistName(context))
                    } else {
                        null
                    }
                    val playlistsMap: HashMap<String, ArrayList<String>>? =
                        NGMediaProviderUtil.getDevicePlaylists(context, favoritesName)
                    if (playlistsMap != null) {
                        val autoImport = SettingsUtils.isPlaylistAutoImport(context)
                        if (!autoImport) {
                            // remove entries that we already have if we don't want to update;
                            // otherwise, we will update the existing playlist
                            for (name in localizedCollectionMap.values) {
                                playlistsMap.remove(name)
                            }
                        }
                        if (playlistsMap.size != 0) {
                            val resolver: ContentResolver = context.contentResolver
                            for (name in playlistsMap.keys) {
                                var collectionId = -1L
                                var membersUri: Uri? = null
                                var playlistUri: Uri? = null
                                if (autoImport) {
                                    // if we have auto import on, check if playlist already exists
                                    for (id in localizedCollectionMap.keys) {
                                        if (name == localizedCollectionMap[id]) {
                                            collectionId = id
                                            membersUri = NGMediaStore.Collection.Members.buildMembersUri(collectionId)
                                            playlistUri = NGMediaStore.Collection.buildCollectionUri(collectionId)
                                            break
                                        }
                                    }
                                }
                                val modified = System.currentTimeMillis()
                                val cv = ContentValues()
                                cv.put("DateModified", modified)
                                val ops = ArrayList<ContentProviderOperation>()
                                // A new playlist is inserted on its own first, because the id
                                // taken from the returned URI is needed to build its members URI.
                                if (playlistUri == null) { // insert new playlist
                                    cv.put("Name", name)
                                    cv.put("SortName", name)
                                    cv.put("Type", NGMediaStore.CollectionType.Normal.value)
                                    cv.put("DateAdded", modified)
                                    val playlistsInsertUri = resolver.insert(
                                        NGMediaStore.Collection.CONTENT_URI,
                                        cv
                                    )
                                    if (playlistsInsertUri == null) {
                                        Log.e(
                                            TAG,
                                            "error inserting playlist: $name"
                                        )
                                        continue
                                    }
                                    Log.info(
                                        TAG,
                                        "created new playlist: $name"
                                    )
                                    // Path segment 1 of the insert URI is parsed as the new
                                    // collection id.
                                    collectionId = java.lang.Long.parseLong(
                                        playlistsInsertUri.getPathSegments()[1]
                                    )
                                    membersUri = NGMediaStore.Collection.Members.buildMembersUri(collectionId)
                                } else { // update existing playlist
                                    Log.info(
                                        TAG,
                                        "updating datetime on existing playlist: $name"
                                    )
                                    // For an existing playlist, the member delete and the
                                    // DateModified update go into the same batch ahead of the
                                    // inserts. Example: three signatures give five operations,
                                    // with PlayOrder 0, 1 and 2.
                                    ops.add(
                                        ContentProviderOperation.newDelete(membersUri!!)
                                            .build()
                                    )
                                    ops.add(
                                        ContentProviderOperation.newUpdate(playlistUri)
                                            .withValues(cv).build()
                                    )
                                }
                                val signatures: List<String?>? = playlistsMap[name]
                                var order = 0
                                for (signature in signatures!!) {
                                    val mediaValues = ContentValues()
                                    mediaValues.put("Signature", signature)
                                    mediaValues.put("PlayOrder", order)
                                    ops.add(
                                        ContentProviderOperation.newInsert(membersUri!!)
                                            .withValues(mediaValues).build()
                                    )
                                    ++order
                                }
                                if (ops.size > 0) {
                                    try {
                                        // A failing batch is logged, and the loop goes on with the
                                        // next playlist.
                                        resolver.applyBatch(NGMediaStore.authority, ops)!!
                                    } catch (ex: java.lang.Exception) {
                                        Log.error(
                                            TAG,
                                            "error importing playlist: $name", ex
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }



        /**
         * Writes one batch through bulkInsert and requests artwork processing. Callers add the
         * returned count, not cvs.size, to their totals, and they clear cvs themselves.
         */
        fun insertMedia(context: Context, cvs: ArrayList<ContentValues>): Int {
            val resolver: ContentResolver = context.contentResolver
            val rowsInserted: Int = resolver.bulkInsert(
                NGMediaStore.Media.CONTENT_URI,
                cvs.toTypedArray()
            )
            if (rowsInserted != cvs.size) {
                Log.e(
                    TAG,
                    "unexpected rowsInserted=$rowsInserted"
                )
            }
            ArtworkService.scheduleMediaArtwork(context)
            return rowsInserted
        }

        /**
         * True while a bound instance is held. It turns false once the service unbinds itself
         * after its queue empties.
         */
        fun isServiceRunning(): Boolean {
            return instance != null
        }

        fun getLocalPath(context: Context, mediaId: Long): String? {
            val resolver: ContentResolver = context.contentResolver
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    NGMediaStore.Media.CONTENT_URI,
                    arrayOf("LocalPath"),
                    "_id=?",
                    arrayOf(mediaId.toString()),
                    null
                )
                // Returns the first matching row's LocalPath, which may itself be null. Errors are
                // logged and also give null.
                return if (cursor != null && cursor.moveToNext()) {
                    cursor.getString(0)
                } else null
            } catch (ex: java.lang.Exception) {
                Log.error(
                    TAG,
                    "error looking up local media path", ex
                )
            } finally {
                MiscUtils.closeQuietly(cursor)
            }
            return null
        }

        /**
         * Matches with LIKE. A bare file name becomes "%/name" and matches that name in any
         * folder, while a full path is used as the pattern itself. SQLite LIKE ignores ASCII case
         * and treats % and _ as wildcards. Returns the first match or -1, and query exceptions are
         * not caught here.
         */
        fun findMediaIdByLocalPath(context: Context, localPath: String): Long {
            val resolver: ContentResolver = context.contentResolver
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    NGMediaStore.Media.CONTENT_URI, arrayOf("_id"),
                    "LocalPath LIKE ?", arrayOf(
                        if (!localPath.contains("/")) "%/$localPath" else localPath
                    ), null, null
                )
                return if (cursor != null && cursor.moveToNext()) {
                    cursor.getLong(0)
                } else -1
            } finally {
                MiscUtils.closeQuietly(cursor)
            }
        }

        /** Starts the library import once the media database is open; a new database is a first import. */
        fun onDatabaseOpened(context: Context, created: Boolean) {
            // A value of true for created sends FLAG_RESET with the default flags; false sends no
            // flags.
            startImport(context, created)
        }
    }

    /**
     * Every binding gets a new LocalBinder whose service getter returns this instance.
     * serviceConnection casts the IBinder to this type.
     */
    override fun onBind(intent: Intent): LocalBinder {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    /**
     * Posted on EventBus after local and cloud scans finish. It carries no data.
     */
    class ScanCompletedEvent

    /**
     * Parcelable message for scanAirSyncDatabase that names a library playlist whose members are
     * pushed to the AirSync database. Only the id is written and read.
     */
    class PlaylistUpdate(val id: Long) : KParcelable {
        private constructor(p: Parcel) : this(p.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<PlaylistUpdate> {
                override fun newArray(size: Int) = arrayOfNulls<PlaylistUpdate>(size)
                override fun createFromParcel(source: Parcel) = PlaylistUpdate(source)
            }
        }
    }

    /**
     * Parcelable message carrying a library media id and the changed column values.
     * scanAirSyncDatabase copies the values into the matching AirSync row and renames UserRating
     * to Rating. The id is written before the values and read back in the same order.
     */
    class MediaUpdate(val id: Long, val cv: ContentValues) : KParcelable {
        private constructor(p: Parcel) : this(p.readLong(), p.readNullableParcelable(ContentValues.CREATOR)!!)

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
            out.writeNullableParcelable(cv, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<MediaUpdate> {
                override fun newArray(size: Int) = arrayOfNulls<MediaUpdate>(size)
                override fun createFromParcel(source: Parcel) = MediaUpdate(source)
            }
        }
    }

    /**
     * Per-run state for one source. Both lists grow as items are accepted, so later items in the
     * same run are checked against earlier ones. existingSignatures covers all audio rows, while
     * existingRemoteIds covers only this source.
     */
    class SourceImportInfo(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
    )

    /**
     * Carries one candidate file through import. metadata, uri and data may be filled in later by
     * fillCloudMetadata or extractItemMetadata, and isFolder is used as the video flag.
     */
    class ItemInfo {
        var folderPath: String? = null
            private set
        var remoteId: String? = null
            private set
        var metadata: MediaMetadataCompat? = null
        var mimeType: String? = null
        var size: Long = 0
        var fileName: String? = null
            private set
        var uri: Pair<Uri, Map<String, String>?>? = null
        var data: ByteArray? = null
        var isFolder = false

        constructor(uri: Pair<Uri, Map<String, String>?>?, fileName: String?, size: Long, mimeType: String?,
                    metadata: MediaMetadataCompat?, remoteId: String, folderPath: String?) {
            this.uri = uri
            this.fileName = fileName
            this.size = size
            this.mimeType = mimeType
            this.metadata = metadata
            this.remoteId = remoteId
            this.folderPath = folderPath
        }

        /**
         * This constructor leaves metadata null, so createContentValues extracts tags for every
         * item built this way.
         */
        constructor(file: File) {
            uri = Pair(Uri.fromFile(file), null)
            fileName = file.name
            size = file.length()
        }
    }

    /**
     * Acquired in onCreate and released in onDestroy, so the partial wake lock is held for as long
     * as the service exists.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Every queued intent runs on this one thread, so jobs never overlap within the service.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler

    val binderService: Lazy<App.DelegatingBinderService> = lazy {
        (application as App).mDelegatingBinderService
    }

    /**
     * Opened by openCloudMetadataDatabase. While it is null, fillCloudMetadata returns false for
     * every item.
     */
    private var database: SQLiteDatabase? = null

    private val audioExtensions: List<String> by lazy { AUDIO_EXTENSIONS.toList() }
    private val allMediaExtensions: List<String> by lazy { listOf(*AUDIO_EXTENSIONS, *VIDEO_EXTENSIONS) }
    private val playlistExtensions: List<String> by lazy { PLAYLIST_EXTENSIONS.toList() }

    /**
     * Builder reused for the ongoing import notification. updateImportNotification changes its
     * title and text on each call.
     */
    private val lazyServiceConnection: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(applicationContext, "general")
            .setVisibility(1)
            .setSmallIcon(R.drawable.ic_stat_all_inclusive)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
    }

    /**
     * Runs on the handler thread and dispatches on the action. ACTION_IMPORT runs the local
     * import, then the cloud import, and posts ScanCompletedEvent before the AirSync and device
     * playlist steps. Listeners of the event can therefore see the library before those steps
     * finish.
     */
    fun handleIntent(intent: Intent) {
        val action = intent.action
        val context = applicationContext
        if (ACTION_IMPORT == action) {
            val hasStoragePermission =
                CompatUtils.hasStoragePermission(context) || CompatUtils.hasMediaPermission(context)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            // reset is the FLAG_RESET bit, which startImport sets only on the first import.
            val reset = (flags and FLAG_RESET) != 0
            if (hasStoragePermission) importLocalMediaStore(context)
            val isClassicPlayer = App.isClassicPlayer
            if (!isClassicPlayer && SettingsUtils.isAnyCloudLinked(context))
                // The same flags go to the cloud import, so a first import also runs a full cloud
                // scan.
                importMediaFromCloudStorage(context, null, flags)
            EventBus.getDefault().post(ScanCompletedEvent())
            if (hasStoragePermission) {
                if (isClassicPlayer) {
                    if (reset) {
                        // Clearing the mark makes scanAirSyncDatabase treat this run as a first
                        // sync and reapply every AirSync rating and play count.
                        PrefUtils.removePref(context, PREF_AIRSYNC_LAST_MODIFIED)
                    }
                    scanAirSyncDatabase(context, null)
                }
                if ((reset || SettingsUtils.isPlaylistAutoImport(context)) && !PremiumUtils.hasTwistpass(context)) {
                    importPlaylists(context, reset)
                }
            }
            // Classic-player installs export all playlists after a normal import, and a reset
            // import skips this step.
            if (isClassicPlayer && !reset) {
                exportPlaylists(context, -1)
            }
        } else if (ACTION_SCAN_LOCAL_STORAGE == action) {
            if (CompatUtils.hasStoragePermission(context) || CompatUtils.hasMediaPermission(context)) {
                importLocalMediaStore(context)
                EventBus.getDefault().post(ScanCompletedEvent())
            } else {
                Log.debug(TAG, "aborting ACTION_SCAN_LOCAL_STORAGE, !hasStoragePermission")
            }
        } else if (ACTION_SCAN_CLOUD_STORAGE == action) {
            val ordinal = intent.getIntExtra(EXTRA_SOURCE_TYPE, -1)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            // The extra is an index into SourceType.values(), and -1 means all sources.
            val sourceType =
                if (ordinal != -1) NGMediaStore.SourceType.values()[ordinal] else null
            importMediaFromCloudStorage(context, sourceType, flags)
            EventBus.getDefault().post(ScanCompletedEvent())
        } else if (ACTION_SCAN_URI == action) {
            val uri = intent.data
            if (uri != null) scanUri(context, uri)
        } else if (ACTION_EXPORT_PLAYLISTS == action) {
            val id = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1)
            exportPlaylists(context, id)
        } else if (ACTION_SCAN_AIRSYNC == action) {
            // getParcelableExtra gives null for a full-scan request, and a MediaUpdate or
            // PlaylistUpdate otherwise.
            scanAirSyncDatabase(
                context,
                intent.getParcelableExtra<Parcelable>(EXTRA_PARCELABLE)
            )
        }
    }

    /**
     * Opens the cloud metadata database once per service instance. It first downloads the file
     * from the user's Firebase Storage folder when no readable local copy exists. On any failure
     * database stays null, and fillCloudMetadata then returns false, so items are read from the
     * provider instead.
     */
    fun openCloudMetadataDatabase(context: Context) {
        if (PremiumUtils.hasTwistpass(context) && database == null) {
            val file = File(FileUtils.getPreferredFilesDir(context), METADATA_FILE_NAME)

            if (!PathUtils.isReadableFile(file.path)) {
                val user = FirebaseAuth.getInstance().currentUser ?: return
                val ref = FirebaseStorage.getInstance().getReference(user.uid).child(METADATA_FILE_NAME)
                val task = ref.getFile(file)
                try {
                    // Blocks the handler thread for at most 30 seconds. A timeout or a failed
                    // download returns without opening anything.
                    val taskSnapshot = Tasks.await(task, 30L, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    Log.error(TAG, "error downloading cloud metadata", e)
                    return
                }
            }

            try {
                database =
                    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: Exception) {
                Log.error(TAG, "error opening cloud metadata", e)
            }
        }
    }


    // With no update, runs a full scan of the AirSync database into the library;
    // otherwise pushes the given media or playlist update into the AirSync database.
    fun scanAirSyncDatabase(context: Context, update: Any?) {
        // prepareAirSyncDatabase runs first, so a pending .new database is installed and a missing
        // one is seeded before the file check below.
        val cr = context.contentResolver
        prepareAirSyncDatabase(context)
        val dir = FileUtils.getValreVelDir(context)
        // Same path that prepareAirSyncDatabase builds from getValreVelDir plus valreVel.
        val dbFile = File(dir, "valreVel/MediaDatabase.sqlite3")
        if (!dbFile.exists()) {
            Log.debug(TAG, "scanAirSyncDatabase: no db at " + dbFile.path)
            return
        }
        val db: SQLiteDatabase
        try {
            db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            Log.exception(TAG, "scanAirSyncDatabase: error opening " + dbFile.path, e)
            return
        }
        Log.debug(TAG, "scanAirSyncDatabase: " + dbFile.path)
        if (update == null) {
            // full scan
            try {
                val newPaths = HashMap<Long, String>()
                val mediaToScan = ArrayList<String>()
                val mediaToDelete = ArrayList<Long>()

                var cc: Cursor? = null
                try {
                    // Location may be absolute or relative to the valreVel directory. Only Type 2
                    // rows are passed on to the library import.
                    cc = db.query("Media", arrayOf("_id", "Type", "Location"), null, null, null, null, null)
                    if (cc != null) {
                        if (cc.count == 0) {
                            Log.debug(TAG, "scanAirSyncDatabase: no media in db")
                            // The outer finally still closes the database and calls
                            // notifyFileChanged on this early return.
                            return
                        }
                        val storageRoots = FileUtils.getStorageRoots(context)
                        while (cc.moveToNext()) {
                            val mediaId = cc.getLong(0)
                            val type = cc.getInt(1)
                            val path = cc.getString(2)

                            // check if its absolute or not
                            if (path.startsWith("/")) {
                                // Absolute paths are resolved through findExistingPathWithFallback
                                // against the current storage roots. A found path is written back
                                // to Location below, even when it is unchanged.
                                val match = PathUtils.findExistingPathWithFallback(path, storageRoots)
                                if(match != null) {
                                    newPaths[mediaId] = match
                                    if (type == 2) {
                                        mediaToScan.add(match)
                                    }
                                    continue
                                }
                            } else {
                                // Relative paths are resolved against the valreVel directory. A
                                // path found this way is not written back to Location.
                                val newPath = dir.path + "/" + path
                                if (PathUtils.isReadableFile(newPath)) {
                                    if (type == 2) {
                                        mediaToScan.add(newPath)
                                    }
                                    continue
                                }
                                if (path.startsWith(LEGACY_FILES_PATH)) {
                                    // retry with the app files prefix replaced by the new dir
                                    val path2 = dir.path+"/"+path.substring(LEGACY_FILES_PATH.length)
                                    if (PathUtils.isReadableFile(path2)) {
                                        if (type == 2) {
                                            mediaToScan.add(path2)
                                        }
                                        continue
                                    }
                                }
                            }
                            Log.debug(TAG, "scanAirSyncDatabase: could not find $path")
                            // Rows whose file cannot be found are deleted from the AirSync Media
                            // table, not from the library.
                            mediaToDelete.add(mediaId)
                        }
                        if (mediaToDelete.size > 0) {
                            val idWhere = ContentUtils.buildIdSelection(mediaToDelete)
                            if (idWhere != null) {
                                val deleted = db.delete("Media", idWhere, null)
                                Log.debug(TAG, "scanAirSyncDatabase: deleted $deleted orphan items")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "scanAirSyncDatabase: error querying media", e)
                } finally {
                    MiscUtils.closeQuietly(cc)
                }
                if (newPaths.size > 0) {
                    try {
                        // All Location rewrites share one transaction. A failed update of one row
                        // is only logged and does not roll back the others.
                        db.beginTransaction()
                        try {
                            for (entry: Map.Entry<Long, String> in newPaths.entries) {
                                val mediaId = entry.key
                                val path = entry.value
                                val values = ContentValues(1)
                                values.put("Location", path)
                                if (db.update("Media", values, "_id=?", arrayOf(mediaId.toString())) != 1) {
                                    Log.error(TAG, "scanAirSyncDatabase: error updating newPath for mediaId=$mediaId")
                                }
                            }
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "scanAirSyncDatabase: error updating newPaths", e)
                    }
                }
                if (mediaToScan.size > 0) {
                    // Found Type 2 files go through importLocalPaths, which skips paths the
                    // library already has.
                    importLocalPaths(context, mediaToScan)
                }
                val lastModified = PrefUtils.getCachedLong(context, PREF_AIRSYNC_LAST_MODIFIED, 0L)
                // Before the first sync, the library's ratings and play counts are copied into the
                // AirSync database with stars times 20. For example, 4 stars become 80.
                if (lastModified == 0L) {
                    // first sync, run import
                    var c3: Cursor? = null
                    try {
                        c3 = cr.query(
                            NGMediaStore.Media.CONTENT_URI,
                            arrayOf("LocalPath", "UserRating", "PlayCount"),
                            "Type=? AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)",
                            arrayOf(NGMediaStore.MediaType.Audio.value.toString()),
                            null)
                        if (c3 != null && c3.count > 0) {
                            val now = NGMediaProviderUtil.formatDate(System.currentTimeMillis())
                            db.beginTransaction()
                            try {
                                while (c3.moveToNext()) {
                                    val path = c3.getString(0)
                                    val rating = c3.getInt(1)
                                    val playCount = c3.getInt(2)
                                    if (rating == 0 && playCount == 0) {
                                        continue
                                    }
                                    // Looks up the AirSync row by exact Location, then by file
                                    // name. Rows that are not found are skipped.
                                    val mediaId = findMediaIdByLocalPath(db, path)
                                    if (mediaId == -1L) {
                                        continue
                                    }
                                    val values = ContentValues()
                                    if (rating > 0) values.put("Rating", rating*20)
                                    if (playCount > 0) values.put("PlayCount", playCount)
                                    // ModificationDate is set to now, so these rows count as new
                                    // and are read back by the import step below.
                                    values.put("ModificationDate", now)
                                    db.update("Media", values, "_id=?", arrayOf(mediaId.toString()))
                                }
                                db.setTransactionSuccessful()
                            } finally {
                                db.endTransaction()
                            }
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "scanAirSyncDatabase: error querying media", e)
                    } finally {
                        MiscUtils.closeQuietly(c3)
                    }
                }
                // If the query fails or returns no date, newModified is 0. Nothing is then
                // imported and the stored mark is unchanged.
                val newModified: Long = getMaxModificationDate(db) ?: 0
                if (newModified > lastModified) {
                    val metaData = HashMap<String, Pair<Int, Int>>()
                    var whereClause = "Type=2 AND (Rating>0 OR PlayCount>0)"
                    // After the first sync, only rows changed since the stored mark are read.
                    if (lastModified != 0L) whereClause += String.format(Locale.US, " AND (ModificationDate > %d)", lastModified)
                    var c: Cursor? = null
                    try {
                        c = db.query("Media", arrayOf("Location", "Rating", "PlayCount"), whereClause, null, null, null, null)
                        if (c != null) {
                            if (c.count == 0) {
                                Log.debug(TAG, "scanAirSyncDatabase: no media with ratings or playCounts")
                            }
                            while (c.moveToNext()) {
                                var rating = if (c.isNull(1)) 0 else c.getInt(1)
                                val playCount = if (c.isNull(2)) 0 else c.getInt(2)
                                // AirSync ratings run from 0 to 100. Below 20 counts as none, and
                                // integer division maps 80 to 4 and 50 to 2.
                                if (rating < 20) rating = 0
                                if (rating == 0 && playCount == 0) {
                                    continue
                                }
                                // The map is keyed by Location, so two rows with the same path
                                // keep the values of the row read later.
                                metaData[c.getString(0)] = Pair(rating / 20, playCount)
                            }
                        }
                    } catch (e: Exception) {
                        Log.exception(TAG, "scanAirSyncDatabase: error querying media user metadata", e)
                    } finally {
                        MiscUtils.closeQuietly(c)
                    }
                    if (metaData.size > 0) {
                        val ops = ArrayList<ContentProviderOperation>()
                        for (key in metaData.keys) {
                            val mediaId = findMediaIdByLocalPath(context, key)
                            if (mediaId == -1L) {
                                Log.debug(TAG, "error looking up mediaId: $key")
                                continue
                            }
                            val meta = metaData[key]!!
                            val values = ContentValues(1)
                            // Zero values are not written, so a zero in AirSync never clears a
                            // rating or play count already in the library. Example: rating 0 and
                            // play count 3 updates only PlayCount.
                            if (meta.first == null || meta.first!! != 0) values.put("UserRating", meta.first)
                            if (meta.second == null || meta.second!! != 0) values.put("PlayCount", meta.second)
                            ops.add(
                                ContentProviderOperation.newUpdate(NGMediaStore.Media.buildMediaUri(mediaId))
                                    .withValues(values)
                                    .build()
                            )
                        }
                        try {
                            cr.applyBatch(NGMediaStore.authority, ops)
                        } catch (e: Exception) {
                            Log.exception(TAG, "error applying metadata from old database", e)
                        }
                    }
                    // The mark moves to newModified even when applyBatch failed, so those changes
                    // are not retried.
                    PrefUtils.setLongPref(context, PREF_AIRSYNC_LAST_MODIFIED, newModified)
                }
                var cursor: Cursor? = null
                try {
                    // Rows with MediaCollectionType 0 are playlists. Each one is copied into the
                    // library unless a library playlist with the same name is as new or newer.
                    cursor = db.query("MediaCollections", arrayOf("_id", "Name", "ModificationDate"), "MediaCollectionType=0", null, null, null, null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val collectionId = cursor.getLong(0)
                            val name = cursor.getString(1)
                            val modifiedDate = NGMediaProviderUtil.parseDate(cursor.getString(2))
                            // look up an existing playlist by name
                            val arr = NGMediaProviderUtil.findPlaylistsByName(context, name)
                            val playlistId: Long
                            val playlist: Playlist
                            if (arr != null && arr.size > 0) {
                                // Only the first library playlist with that name is compared and
                                // updated.
                                val p = arr[0]
                                playlistId = (p.first as Number).toLong()
                                playlist = p.second as Playlist
                                if (playlist.dateModified >= modifiedDate) {
                                    // already up to date
                                    continue
                                }
                                playlist.dateModified = modifiedDate
                            } else {
                                playlistId = -1
                                playlist = Playlist()
                                playlist.dateModified = modifiedDate
                                playlist.dateCreated = modifiedDate
                                playlist.name = name
                            }
                            // collection members
                            val queryBuilder = SQLiteQueryBuilder()
                            // Members are joined to their Media rows and read in PlayOrder. Each
                            // becomes a PlaylistItem holding only the Location path.
                            queryBuilder.tables = "MediaCollection_Media, Media"
                            queryBuilder.appendWhere("MediaCollectionId=$collectionId")
                            queryBuilder.appendWhere(" AND Media._id = MediaCollection_Media.MediaId")
                            val items = ArrayList<PlaylistItem>()
                            var c2: Cursor? = null
                            try {
                                c2 = queryBuilder.query(db, arrayOf("Location"), null, null, null, null, "PlayOrder ASC", null)
                                if (c2 != null) {
                                    while (c2.moveToNext()) {
                                        val path = c2.getString(0)
                                        items.add(PlaylistItem(null, path))
                                    }
                                }
                            } catch (e: Exception) {
                                Log.exception(TAG, "scanAirSyncDatabase: error querying items", e)
                            } finally {
                                MiscUtils.closeQuietly(c2)
                            }

                            playlist.items = items

                            // playlistId -1 marks a playlist that was not found in the library, so
                            // a new one is inserted.
                            if (playlistId == -1L) {
                                NGMediaProviderUtil.insertPlaylist(context, null, playlist)
                            } else {
                                NGMediaProviderUtil.updatePlaylist(context, null, playlistId, playlist)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.exception(TAG, "scanAirSyncDatabase: error querying collections", e)
                } finally {
                    MiscUtils.closeQuietly(cursor)
                }
            } finally {
                // Runs on every exit from the full scan, including the early returns.
                MiscUtils.closeDatabase(db)
                NGMediaProviderUtil.notifyFileChanged(context, dbFile)
            }
        } else {
            var success = false
            // update/insert
            try {
                if (update is MediaUpdate) {
                    // The library's LocalPath is the link between the library row and the AirSync
                    // row.
                    val path = getLocalPath(context, update.id)
                    if (path != null) {
                        val mediaId = findMediaIdByLocalPath(db, path)
                        if (mediaId != -1L) {
                            val keys = StringBuilder()
                            val now = System.currentTimeMillis()
                            val nowDate = NGMediaProviderUtil.formatDate(now)
                            // The caller's values are copied, so renaming and adding keys below
                            // does not change update.cv.
                            val v = ContentValues(update.cv)
                            for (key in v.keySet()) keys.append(key + "=" + (v[key]?.toString() ?: "null") + " ")
                            if (v.containsKey("UserRating")) {
                                val userRating = v.getAsInteger("UserRating")
                                v.remove("UserRating")
                                // Library ratings are 1 to 5 stars and AirSync ratings run from 0
                                // to 100, so 3 stars become 60.
                                v.put("Rating", userRating*20)
                            }
                            v.put("ModificationDate", nowDate)
                            val lastModified = PrefUtils.getCachedLong(context, PREF_AIRSYNC_LAST_MODIFIED, 0L)
                            val maxModified = getMaxModificationDate(db)
                            // Computed before the write, from the state as it was before this row
                            // gets its new ModificationDate. Example: a mark of 1000 and a newest
                            // row of 1000 give true. A newest row of 1200 gives false, so the
                            // pending change at 1200 is still read by the next full scan.
                            val advanceMark = lastModified != 0L && maxModified != null && maxModified <= lastModified
                            if (db.update("Media", v, "_id=?", arrayOf(mediaId.toString())) != 1) {
                                Log.error(TAG, "scanAirSyncDatabase: error updating track metadata in AirSync db")
                            } else {
                                Log.debug(TAG, "scanAirSyncDatabase: updated media item with $keys")
                                // When no earlier AirSync change is still pending, the mark is set
                                // to the same instant as this row's ModificationDate. A later full
                                // scan therefore does not treat this write as a newer AirSync
                                // change.
                                if (advanceMark) {
                                    PrefUtils.setLongPref(context, PREF_AIRSYNC_LAST_MODIFIED, now)
                                }
                                success = true
                            }
                        } else {
                            Log.debug(TAG, "scanAirSyncDatabase: media item not found in AirSync db, path=$path")
                        }
                    }
                } else if (update is PlaylistUpdate) {
                    val playlist = NGMediaProviderUtil.getPlaylist(context, update.id)
                    // playlist.second must not be null whenever playlist is non-null.
                    if (playlist != null && playlist.second!!.items != null) {
                        val p = playlist.second as Playlist
                        // look up mediaIds
                        val mediaIds = ArrayList<Long>()
                        for (item in p.items) {
                            var c0: Cursor? = null
                            try {
                                // Items are matched by file name at the end of Location, so the
                                // first AirSync row with that name is used. Items with no match
                                // are left out of the AirSync playlist.
                                c0 = db.query("Media", arrayOf("_id"), "Location LIKE ?", arrayOf("%/" + item.f), null, null, null)
                                if (c0 != null && c0.moveToNext()) {
                                    mediaIds.add(c0.getLong(0))
                                }
                            } catch (e: Exception) {
                                Log.exception(TAG, "scanAirSyncDatabase: error looking up mediaId", e)
                            } finally {
                                MiscUtils.closeQuietly(c0)
                            }
                        }
                        if (mediaIds.size > 0) {
                            var collectionId = -1L
                            var c0: Cursor? = null
                            try {
                                // The AirSync collection is found by exact Name. If none is found,
                                // a new one is inserted below.
                                c0 = db.query("MediaCollections", arrayOf("_id"), "Name=?", arrayOf(p.name), null,null,null)
                                if (c0 != null && c0.moveToNext()) {
                                    collectionId = c0.getLong(0)
                                }
                            } catch (e: Exception) {
                                Log.exception(TAG, "scanAirSyncDatabase: error looking up collectionId", e)
                            } finally {
                                MiscUtils.closeQuietly(c0)
                            }

                            // The collection insert or update and the member rewrite run in one
                            // transaction, so a failure leaves the old members in place.
                            db.beginTransaction()
                            try {
                                val newRecord = collectionId == -1L
                                if (newRecord) {
                                    // insert
                                    val values = ContentValues()
                                    // A new collection gets a random Signature and a Location
                                    // under music/ named after the playlist.
                                    values.put("Signature", UUID.randomUUID().toString())
                                    values.put("Location", "music/"+p.name+".m3u")
                                    values.put("Name", p.name)
                                    values.put("ModificationDate", NGMediaProviderUtil.formatDate(p.dateModified))
                                    values.put("ImportDate", NGMediaProviderUtil.formatDate(System.currentTimeMillis()))
                                    values.put("MediaCollectionType", 0) // playlist
                                    collectionId = db.insert("MediaCollections", null, values)
                                } else {
                                    // remove existing members
                                    db.delete("MediaCollection_Media", "MediaCollectionId=?", arrayOf(collectionId.toString()) )
                                }
                                // insert new members
                                val v = ContentValues(3)
                                // v is reused for every member, and each pass overwrites MediaId
                                // and PlayOrder. PlayOrder counts only the items that were found,
                                // starting at 0.
                                v.put("MediaCollectionId", collectionId)
                                var order = 0
                                for (mediaId in mediaIds) {
                                    v.put("MediaId", mediaId)
                                    v.put("PlayOrder", order)
                                    db.insert("MediaCollection_Media", null, v)
                                    order++
                                }
                                if (!newRecord) {
                                    val values = ContentValues(1)
                                    values.put("ModificationDate", NGMediaProviderUtil.formatDate(p.dateModified))
                                    db.update("MediaCollections", values, "_id=?", arrayOf(collectionId.toString()))
                                }
                                db.setTransactionSuccessful()
                                success = true
                                Log.debug(TAG, "updated AirSync playlist with latest members")
                            } finally {
                                db.endTransaction()
                            }
                        } else {
                            Log.debug(TAG, "unable to find playlist media in AirSync db")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.exception(TAG, "scanAirSyncDatabase: error pushing update to AirSync db", e)
            } finally {
                MiscUtils.closeDatabase(db)
                NGMediaProviderUtil.notifyFileChanged(context, dbFile)
            }
            if (success) {
                // A sync is requested only after the database is closed, and only when a write
                // succeeded.
                SyncService.requestSync(context)
            }
        }
    }

    /**
     * Creates a library playlist named after the file's base name and dated with the file's
     * modification time. A playlist that fails to parse or is empty is logged and skipped.
     */
    private fun importM3uPlaylist(context: Context, file: File) {
        val tracks = NGMediaProviderUtil.parseM3uPlaylist(context, file)
        if (tracks == null) {
            Log.warn(TAG, "error parsing m3u playlist: ${file.path}")
            return
        }
        if (tracks.size == 0) {
            Log.warn(TAG, "m3u playlist is empty or tracks not found: ${file.path}")
            return
        }
        NGMediaProviderUtil.createPlaylist(context, PathUtils.getBaseName(file.name), tracks, file.lastModified())
    }

    /**
     * Handles file URIs only. A folder is imported recursively, a media file on its own and a
     * playlist file as a playlist; anything else is ignored.
     */
    private fun scanUri(context: Context, uri: Uri) {
        if ("file" != uri.scheme) {
            Log.debug(TAG, "scanUri: unsupported scheme=${uri.scheme}")
            return
        }
        val file = File(uri.path)
        if (file.isDirectory) {
            importMediaFromFolder(context, file)
            return
        }
        if (isMediaFile(file.name)) {
            importMediaFile(context, file)
            return
        }
        if (isPlaylistFile(file.name)) {
            importM3uPlaylist(context, file)
        }
    }

    /**
     * Updates the ongoing notification and calls startForeground with the data sync type on every
     * call. Local progress shows index of count. For cloud sources, index 0 shows the listing
     * title and any other index shows the running item count.
     */
    private fun updateImportNotification(context: Context, type: NGMediaStore.SourceType, index: Int = 0, count: Int = 0, filename: String? = null) {
        if (type == NGMediaStore.SourceType.Local) {
            notificationBuilder.setContentTitle(context.getString(R.string.import_status_local, index, count))
        } else if (index == 0) {
            notificationBuilder.setContentTitle(context.getString(R.string.import_status_cloud_list, type))
        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.import_status_cloud, type, index))
        }
        val builder = notificationBuilder.setContentText(filename)
        // The content intent is built again from App.createLaunchIntent on each call, with
        // FLAG_IMMUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, (application as App).createLaunchIntent(), PendingIntent.FLAG_IMMUTABLE))
        startForeground(NOTIFICATION_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /**
     * Looks the id up through getOrCreateSourceId, so the same fallback applies and a missing row
     * is created first. That id is then deleted.
     */
    private fun removeSource(context: Context, type: NGMediaStore.SourceType, info: String?) {
        val sourceId = getOrCreateSourceId(context, type, info)
        if (sourceId != null) {
            MediaDatabase.get(context).sourceDao().deleteSource(sourceId)
        }
    }

    /**
     * Uses mediaExtensions, which include video extensions only while the videos screen is
     * enabled, so the answer can change between calls.
     */
    private fun isMediaFile(filename: String): Boolean {
        val extension = PathUtils.getExtension(filename)
        if (extension != null) {
            return mediaExtensions.contains(extension)
        }
        return false
    }

    private fun isPlaylistFile(filename: String): Boolean {
        val extension = PathUtils.getExtension(filename)
        if (extension != null) {
            return playlistExtensions.contains(extension)
        }
        return false
    }

    /**
     * Asks mediaDao for a row with this file name and size. A lookup error counts as not a
     * duplicate, so the item is imported.
     */
    private fun isDuplicate(context: Context, fileName: String, fileSize: Long): Boolean {
        try {
            return MediaDatabase.get(context).mediaDao().findIdByFileNameAndSize(fileName, fileSize) != null
        } catch (e: Exception) {
            Log.error(TAG, "error checking for duplicate via filename+size", e)
            return false
        }
    }

    private val notificationBuilder: NotificationCompat.Builder
        get() = lazyServiceConnection

    /**
     * Runs one queued intent. Errors are logged, so one failed job does not stop the thread. After
     * each job, if no other JOB_ID message is queued, the service unbinds itself, and the next
     * dispatchIntent binds again.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            JOB_ID -> {
                try {
                    val i = msg.obj as? Intent
                    if (i != null) {
                        handleIntent(i)
                    }
                } catch (e: InterruptedException) {
                    Log.warn(TAG, "interrupted")
                    // The interrupt flag is restored, so later code on this thread can see it.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    Log.error(TAG, "error handling intent", e)
                } finally {
                    if (!handler.hasMessages(JOB_ID)) {
                        unbindFromService(applicationContext)
                    }
                }
            }
            else -> Log.debug(TAG, "handleMessage: unknown what=${msg.what}")
        }
        return true
    }


    // media extensions followed by playlist extensions
    private val supportedExtensions: List<String>
        get() {
            // Media extensions come first, then playlist extensions. The cloud clients receive
            // this list to filter entries.
            val list = ArrayList(mediaExtensions)
            list.addAll(playlistExtensions)
            return list
        }

    /**
     * Read on each access, so a change to the videos setting takes effect at the next check.
     */
    private val mediaExtensions: List<String>
        get() {
            return if (SettingsUtils.isVideosScreenEnabled(applicationContext))
                allMediaExtensions
            else
                audioExtensions
        }


    /**
     * Resolves the source id and loads the duplicate-check lists for a cloud import. It returns
     * null when no source id can be obtained, and the caller then stops.
     */
    private fun createSourceImportInfo(context: Context, sourceType: NGMediaStore.SourceType, sourceInfo: String?): SourceImportInfo? {
        val sourceId = getOrCreateSourceId(context, sourceType, sourceInfo)
        if (sourceId != null) {
            val sourceIdVal = sourceId
            val mediaDao = MediaDatabase.get(context).mediaDao()
            val existingSignatures = mediaDao.getSignaturesByType(NGMediaStore.MediaType.Audio.value).toMutableList()
            val remoteIds = mediaDao.getRemoteIdsBySource(sourceIdVal).toMutableList()
            return SourceImportInfo(sourceIdVal, sourceType, existingSignatures, remoteIds)
        }
        return null
    }

    /**
     * Deletes library rows of this source whose RemoteId appears in remoteIds, with one content
     * URI delete per row. A null or empty list deletes nothing.
     */
    private fun deleteRemovedRemoteIds(context: Context, sii: SourceImportInfo, remoteIds: List<String>?) {
        if (remoteIds != null && remoteIds.isEmpty()) {
            return
        }

        val mediaDao = MediaDatabase.get(context).mediaDao()
        val locallyKnownIds = mutableListOf<Long>()
        // Remote ids that have no row for this source are ignored.
        remoteIds?.forEach { remoteId ->
            val mediaId = mediaDao.findIdBySourceAndRemoteId(sii.sourceId, remoteId)
            if (mediaId != null) {
                locallyKnownIds.add(mediaId.toLong())
            }
        }

        if (locallyKnownIds.isNotEmpty()) {
            var totalRowsDeleted = 0
            for (mediaId in locallyKnownIds) {
                val mediaUri = NGMediaStore.Media.buildMediaUri(mediaId)
                totalRowsDeleted += context.contentResolver.delete(mediaUri, null, null)
            }
            Log.debug(TAG, "handled $totalRowsDeleted ${sii.sourceType} deletions")
        }
    }

    /**
     * Fills info from the cloud metadata database instead of reading the file. Cloud items are
     * matched by RemoteId and Local ones by URI path, each together with SourceType. Returns false
     * when the database is not open, no row matches or the query fails; the caller then supplies a
     * URI so tags can be extracted later.
     */
    private fun fillCloudMetadata(srcType: NGMediaStore.SourceType?, info: ItemInfo): Boolean {
        if (database == null) {
            return false
        }

        val where: String
        val whereArgs = arrayOfNulls<String>(2)
        // srcType must not be null; callers pass sii.sourceType.
        whereArgs[1] = srcType!!.value.toString()

        if (info.remoteId != null) {
            whereArgs[0] = info.remoteId
            where = "RemoteId=?"
        } else if (srcType == NGMediaStore.SourceType.Local) {
            val uri = info.uri!!.first
            whereArgs[0] = uri.path
            where = "LocalPath=?"
        } else {
            return false
        }

        val selection = "$where AND SourceType=?"

        var cursor: Cursor? = null
        try {
            cursor = database!!.query("Media", METADATA_COLUMNS, selection, whereArgs, null, null, null)
            if (cursor != null && cursor.moveToNext()) {
                val builder = MediaMetadataCompat.Builder()
                // The codec goes under the same CODEC_AUDIO key that extractItemMetadata uses, so
                // createContentValues takes it as it is.
                MediaCompat.putLongViaReflection(builder, "android.media.metadata.CODEC_AUDIO", cursor.getInt(COLUMN_AUDIO_CODEC).toLong())
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(COLUMN_TITLE))
                if (!cursor.isNull(COLUMN_ARTIST_NAME)) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(COLUMN_ARTIST_NAME))
                }
                if (!cursor.isNull(COLUMN_COMPOSER_NAME)) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, cursor.getString(COLUMN_COMPOSER_NAME))
                }
                if (!cursor.isNull(COLUMN_ALBUM_NAME)) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, cursor.getString(COLUMN_ALBUM_NAME))
                }
                if (!cursor.isNull(COLUMN_ALBUM_ARTIST_NAME)) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, cursor.getString(COLUMN_ALBUM_ARTIST_NAME))
                }
                if (!cursor.isNull(COLUMN_GENRE_NAME)) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, cursor.getString(COLUMN_GENRE_NAME))
                }
                if (!cursor.isNull(COLUMN_TRACK_NUMBER)) {
                    val trackNum = cursor.getInt(COLUMN_TRACK_NUMBER)
                    // Example: a stored 2005 gives track 5 and disc 2.
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, (trackNum % 1000).toLong())
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, (trackNum / 1000).toLong())
                }
                if (!cursor.isNull(COLUMN_DURATION)) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(COLUMN_DURATION))
                }
                if (!cursor.isNull(COLUMN_YEAR)) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, cursor.getInt(COLUMN_YEAR).toLong())
                }
                if (!cursor.isNull(COLUMN_USER_RATING)) {
                    builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, cursor.getInt(COLUMN_USER_RATING).toFloat()))
                }
                if (!cursor.isNull(COLUMN_MIME_TYPE)) {
                    info.mimeType = cursor.getString(COLUMN_MIME_TYPE)
                }
                // Type Video sets isFolder, which createContentValues treats as the video flag.
                // info.uri stays null on this path.
                info.isFolder = cursor.getInt(COLUMN_TYPE) == NGMediaStore.MediaType.Video.value
                val metadata = builder.build()
                info.metadata = metadata
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            Log.error(TAG, "error querying cloud metadata", e)
            return false
        } finally {
            MiscUtils.closeQuietly(cursor)
        }
    }

    /**
     * Builds the row for one cloud item and rejects it when its signature is already in the
     * library or was accepted earlier in this run. An accepted signature is recorded at once, its
     * artwork is saved under the signature and the source fields are set. Returns null on
     * rejection or on any exception.
     */
    private fun buildImportValues(context: Context, sii: SourceImportInfo, info: ItemInfo): ContentValues? {
        try {
            val values = createContentValues(context, info)
            if (values != null) {
                val signatureStr = values.getAsString("Signature")
                if (sii.existingSignatures.contains(signatureStr)) {
                    Log.debug(TAG, "skipping duplicate from ${sii.sourceType}: signature=${signatureStr}, fileName=${info.fileName}")
                } else {
                    sii.existingSignatures.add(signatureStr!!)

                    val data = info.data
                    if (data != null) {
                        ArtworkUtils.saveEmbeddedPicture(context, signatureStr, data)
                    }

                    values.put("SourceId", sii.sourceId)
                    values.put("RemoteId", info.remoteId)
                    // info.fileName must be set here. RemotePath is always absolute: folderPath
                    // "Music" and "a.mp3" give "/Music/a.mp3".
                    values.put("RemotePath", joinPath(info.folderPath, info.fileName!!))
                    if (info.folderPath != null) {
                        values.put("FolderPath", info.folderPath)
                    }
                    return values
                }
            }
        } catch (e: Exception) {
            Log.error(TAG, "error importing media file from ${sii.sourceType}: ${info.fileName}", e)
        }
        return null
    }

    // imports the cursor's paths (column 0) that are not yet known for the source
    private fun importFromCursor(context: Context, cursor: Cursor, sourceId: Long): Int {
        // Known paths are compared in lowercase, so a MediaStore path that differs only in case
        // from an imported one is skipped. The newPaths check is case-sensitive and drops exact
        // repeats, and unreadable files are dropped as well.
        val knownPaths = MediaDatabase.get(context).mediaDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.ROOT) }
        val newPaths = ArrayList<String>()
        while (cursor.moveToNext()) {
            val path = cursor.getString(0)!!
            if (!knownPaths.contains(path.lowercase(Locale.ROOT)) && !newPaths.contains(path) && PathUtils.isReadableFile(path)) {
                newPaths.add(path)
            }
        }
        return importLocalFiles(context, newPaths, sourceId)
    }

    /**
     * Imports one local file unless its path, compared case-insensitively, is already in the Local
     * source.
     */
    private fun importMediaFile(context: Context, file: File) {
        val path = file.path
        Log.debug(TAG, "importMediaFile: $path")
        val sourceId = getOrCreateSourceId(context, NGMediaStore.SourceType.Local, null)
        if (sourceId != null) {
            val knownPaths = MediaDatabase.get(context).mediaDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.ROOT) }
            if (!knownPaths.contains(path!!.lowercase(Locale.ROOT))) {
                val count = importLocalFiles(context, listOf(path), sourceId)
                markCollectionModified(context, count)
            }
        }
    }

    /**
     * Sets up the wake lock and the handler thread before any onStartCommand can post to handler.
     */
    override fun onCreate() {
        super.onCreate()
        Log.debug(TAG, "onCreate")
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + ":MediaLibrary")
        wakeLock.acquire()
        val thread = HandlerThread(TAG)
        thread.start()
        handlerThread = thread
        handler = Handler(handlerThread.looper, this)
    }

    override fun onDestroy() {
        // interrupt is sent before quit, and quit drops any messages still queued.
        handlerThread.interrupt()
        handlerThread.quit()
        // The cloud metadata database is closed and cleared, so a new service instance opens it
        // again.
        MiscUtils.closeDatabase(database)
        database = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        try {
            wakeLock.release()
        } catch (e: Exception) {
            Log.error(TAG, "WakeLock release error", e)
        }
        Log.debug(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Also called directly by dispatchIntent and onServiceConnected with startId 0. It only queues
     * the intent; the work runs later on the handler thread.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.info(TAG, "onStartCommand: startId=$startId intent=$intent")
        handler.sendMessage(handler.obtainMessage(JOB_ID, startId, 0, intent))
        return START_STICKY
    }

    /**
     * Called when the system ends the foreground service's allowed time. It removes the
     * notification and unbinds.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.info(TAG, "onTimeout")
        stopForeground(STOP_FOREGROUND_REMOVE)
        unbindFromService(applicationContext)
    }

    /**
     * Imports from Dropbox, OneDrive and Google Drive in that order, or only from st. A full scan
     * of a source that already has a change cursor first runs an incremental pass and then a full
     * listing that leaves that cursor in place. Traffic counters are logged around the work, and
     * new items start the offline cache.
     */
    fun importMediaFromCloudStorage(context: Context, st: SourceType?, flags: Int) {
        Log.info(TAG, "importMediaFromCloudStorage: $st flags=$flags")
        val fullScan = (flags and FLAG_FULL_SCAN) != 0
        val bypassDataCheck = (flags and FLAG_BYPASS_DATA_CHECK) != 0
        // canDownloadArtwork is the data-use check for the whole cloud import.
        // FLAG_BYPASS_DATA_CHECK skips it here and in each per-item check.
        if (!bypassDataCheck && !SettingsUtils.canDownloadArtwork(context)) {
            Log.info(TAG, "aborting auto-import, cellular data use is disabled")
            return
        }
        if ((flags and FLAG_OPEN_METADATA_DB) != 0) {
            openCloudMetadataDatabase(context)
        }
        val uid = Process.myUid()
        // TrafficStats returns UNSUPPORTED when per-uid counters are not available. The deltas are
        // logged only when both starting values are supported.
        val txBefore = TrafficStats.getUidTxBytes(uid)
        val rxBefore = TrafficStats.getUidRxBytes(uid)
        var newItems = 0

        var wifiLock: WifiManager.WifiLock? = null
        try {
            val wm = context.getSystemService(WIFI_SERVICE) as WifiManager
            // The high-performance Wi-Fi lock is released in finally, even when an import throws.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudPlayerImport")
            wifiLock?.acquire()

            if (st == null || st == SourceType.Dropbox) {
                if (fullScan) {
                    val accountId = SettingsUtils.getDropboxUserId(context)
                    // The incremental pass runs only when a stored cursor exists for the account.
                    if (accountId != null && SettingsUtils.getDropboxCursor(context, accountId) != null) {
                        newItems += importDropboxFiles(context, false, bypassDataCheck)
                    }
                }
                newItems += importDropboxFiles(context, fullScan, bypassDataCheck)
            }
            if (st == null || st == SourceType.OneDrive) {
                if (fullScan) {
                    val accountId = SettingsUtils.getOneDriveUserId(context)
                    if (accountId != null && SettingsUtils.getOneDriveChangeToken(context, accountId) != null) {
                        newItems += importOneDriveMedia(context, false, bypassDataCheck)
                    }
                }
                newItems += importOneDriveMedia(context, fullScan, bypassDataCheck)
            }
            if (st == null || st == SourceType.GoogleDrive) {
                if (fullScan) {
                    val accountId = SettingsUtils.getGoogleDriveUserId(context)
                    if (accountId != null && SettingsUtils.getGoogleDriveChangeToken(context, accountId) != null) {
                        newItems += importGoogleDriveMedia(context, false, bypassDataCheck)
                    }
                }
                newItems += importGoogleDriveMedia(context, fullScan, bypassDataCheck)
            }
        } finally {
            wifiLock?.release()
        }

        if (txBefore != TrafficStats.UNSUPPORTED.toLong() && rxBefore != TrafficStats.UNSUPPORTED.toLong()) {
            val txIncr = TrafficStats.getUidTxBytes(uid) - txBefore
            val rxIncr = TrafficStats.getUidRxBytes(uid) - rxBefore
            Log.info(TAG, "importMediaFromCloudStorage tx=$txIncr, rx=$rxIncr")
        } else {
            Log.info(TAG, "TrafficStats not supported")
        }

        if (SettingsUtils.isAnyCloudLinked(context)) {
            if (newItems > 0) {
                DownloadService.startOfflineCache(context)
            }
            // The upload runs only when data use is allowed or the caller bypassed the check.
            // uploadMediaDatabase then applies its own row-count check.
            if (bypassDataCheck || SettingsUtils.canDownloadArtwork(context)) {
                uploadMediaDatabase(context)
            }
        }
    }

    /**
     * Pages through the Dropbox listing, imports new media in batches, removes deleted files and
     * then imports playlist files with new names. Returns the number of rows inserted. With a
     * stored cursor and no full scan, only changes since that cursor are listed.
     */
    fun importDropboxFiles(context: Context, fullScan: Boolean, bypassDataCheck: Boolean): Int {
        var totalNew = 0
        val st = SourceType.Dropbox
        var dbxClient = SettingsUtils.getDropboxClient(context)
        var accountId = SettingsUtils.getDropboxUserId(context)
        // A missing client means the link is gone, so the stored cursor and user id are cleared
        // and the source is removed.
        if (dbxClient == null) {
            if (accountId != null) {
                SettingsUtils.setDropboxCursor(context, accountId, null)
                SettingsUtils.setDropboxUserId(context, null)
                removeSource(context, st, accountId)
            }
            return totalNew
        }

        if (accountId == null) {
            try {
                val accountInfo = dbxClient.users().currentAccount
                accountId = accountInfo.accountId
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

        val sii = createSourceImportInfo(context, st, accountId) ?: return totalNew
        val cursor = SettingsUtils.getDropboxCursor(context, accountId)
        if (cursor == null && !fullScan) {
            Log.info(TAG, "$st first time import")
        }
        updateImportNotification(context, st)
        val newValues = ArrayList<ContentValues>()
        val deletedFiles = ArrayList<String>()
        var playlistFiles: ArrayList<FileMetadata>? = null
        var result: ListFolderResult? = null
        var error: java.lang.Exception? = null
        do {
            try {
                val client = dbxClient!!
                // Pages after the first continue from result.cursor. The first page continues from
                // the stored cursor for an incremental run; otherwise it starts a recursive
                // listing of the root that includes deleted entries.
                val lastResult = if (result != null) {
                    client.files().listFolderContinue(result.cursor)
                } else if (!fullScan && cursor != null) {
                    client.files().listFolderContinue(cursor)
                } else {
                    client.files().listFolderBuilder("").withRecursive(true).withIncludeDeleted(true).start()
                }
                result = lastResult
                if (result == null) {
                    Log.e(TAG, "$st listFolder null result")
                    break
                }
                for (resultMetadata in result.entries) {
                    // pathLower is both the skip key and the RemoteId stored for the item. Entries
                    // without it are ignored.
                    val filename = resultMetadata.pathLower ?: continue
                    // Deleted media paths are collected and removed after the page is processed.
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
                    if (sii.existingRemoteIds.contains(filename)) continue
                    val mediaFilename = resultMetadata.name
                    // A library row with the same file name and size makes the item a duplicate,
                    // so a copy with equal name and size elsewhere is not imported twice.
                    if (isDuplicate(context, mediaFilename, resultMetadata.size)) {
                        Log.info(TAG, "skipping duplicate from $st: $filename")
                        continue
                    }
                    // The client is fetched again before each item, so an unlink during the run
                    // stops it. result = null then also skips the cursor save, the summary log and
                    // the playlist import.
                    dbxClient = SettingsUtils.getDropboxClient(context)
                    if (dbxClient == null) {
                        result = null
                        break
                    }
                    if (!bypassDataCheck && !SettingsUtils.canDownloadArtwork(context)) {
                        Log.info(TAG, "aborting $st import because !canUseData")
                        result = null
                        break
                    }

                    var parentPath = resultMetadata.pathDisplay!!
                    // Example: pathDisplay "/Music/Live/a.mp3" loses its leading slash and is
                    // passed to PathUtils.getParentPath as "Music/Live/a.mp3".
                    if (parentPath.startsWith("/")) parentPath = parentPath.substring(1)
                    parentPath = PathUtils.getParentPath(parentPath)
                    val info = ItemInfo(null, mediaFilename, resultMetadata.size, null, null, filename, parentPath)

                    if (info.folderPath != null && NGMediaProviderUtil.isBannedFolder(context, info.folderPath!!)) {
                        Log.info(TAG, "skipping banned folder from ${sii.sourceType}: ${info.folderPath}/${info.fileName}")
                        continue
                    }

                    // Without a cloud metadata row, a temporary download link is fetched, and
                    // createContentValues later extracts tags from it.
                    if (!fillCloudMetadata(sii.sourceType, info)) {
                        try {
                            val linkResult = dbxClient.files().getTemporaryLink(filename)
                            info.uri = Pair(Uri.parse(linkResult.link), null)
                        } catch (ex: Exception) {
                            Log.error(TAG, "error getting $st uri: $mediaFilename", ex)
                            val dbxEx = ex as? GetTemporaryLinkErrorException
                            if (dbxEx != null && dbxEx.errorValue == GetTemporaryLinkError.EMAIL_NOT_VERIFIED) {
                                val uri = Uri.parse("https://help.dropbox.com/accounts-billing/settings-sign-in/verify-email")
                                val it = Intent(Intent.ACTION_VIEW, uri)
                                val nm = NotificationManagerCompat.from(context)
                                val builder = NotificationCompat.Builder(context, "general")
                                    .setSmallIcon(R.drawable.ic_stat_error_outline)
                                    .setContentTitle(context.getString(R.string.dropbox_email_title))
                                    .setContentText(context.getString(R.string.dropbox_email_text))
                                    .setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
                                    .setVisibility(1).setOnlyAlertOnce(true).setAutoCancel(true).setShowWhen(false).setLocalOnly(true)
                                // The notification id is fixed, so repeated failures update one
                                // notification. After the break, this page's deletions and cursor
                                // are still handled below.
                                nm.notify(61534889, builder.build())
                                // unverified e-mail: stop processing the rest of this page
                                break
                            }
                            continue  // skip this one, import the rest
                        }
                    }
                    val cv = buildImportValues(context, sii, info)
                    if (cv != null) {
                        newValues.add(cv)
                        sii.existingRemoteIds.add(filename)
                        updateImportNotification(context, st, totalNew + newValues.size, 0, info.fileName)
                        // Flushes every 4 accepted items, when the size exceeds 3. The running
                        // total counts inserted rows, while the notification counts accepted ones.
                        if (newValues.size > batchSize) {
                            totalNew += insertMedia(context, newValues)
                            newValues.clear()
                        }
                    }
                }
                // This page's deleted entries are applied before its cursor is saved.
                if (deletedFiles.size > 0) {
                    deleteRemovedRemoteIds(context, sii, deletedFiles)
                    deletedFiles.clear()
                }
                if (result != null) {
                    // A full scan that started with a stored cursor leaves that cursor alone.
                    // Every other run saves the page cursor, so the next incremental run continues
                    // from the last finished page.
                    if (fullScan && cursor != null) {
                        // keep the cursor that tracks changes
                    } else {
                        val resCursor = result.cursor
                        SettingsUtils.setDropboxCursor(context, accountId, resCursor)
                    }
                    // continue in a do-while jumps to the while (true) check, so the next page is
                    // fetched.
                    if (result.hasMore) continue
                }
                break
            } catch (ex: java.lang.Exception) {
                // Any exception ends paging. Rows still pending are inserted below.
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
            // Only an invalid token, or a bad request whose message names the access token or API
            // v2, asks the user to sign in again.
            if (error is InvalidAccessTokenException || (error is BadRequestException &&
                    (error.message?.contains("access token") == true ||
                            error.message?.contains("allowed to use API v2") == true))) {
                DropboxActivity.showReauthNotification(context)
            }
        }

        if (newValues.size != 0) {
            totalNew += insertMedia(context, newValues)
            newValues.clear()
        }
        // result is null when the run was stopped or a page came back null.
        if (result != null) {
            val mode = if (!fullScan && cursor != null) "changes only" else "full scan"
            Log.info(TAG, "$st imported $totalNew new items ($mode)")
        }
        markCollectionModified(context, totalNew)

        // import playlist files whose names are not already known
        if (result != null && playlistFiles != null) {
            val nameToId = getCollectionNameMap(context)
            if (nameToId != null) {
                for (file in playlistFiles) {
                    val filename = file.name
                    val playlistName = PathUtils.stripFileExtension(filename)
                    // A playlist whose name without extension already names a collection is
                    // skipped, so existing playlists are not updated here.
                    if (!nameToId.containsValue(playlistName)) {
                        val rawUri: Pair<Uri, Map<String, String>?>
                        try {
                            val linkResult = dbxClient!!.files().getTemporaryLink(file.pathLower) ?: continue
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

    /**
     * Imports every new media file under dir into the Local source, then the playlists found there
     * whose names are not yet collections.
     */
    fun importMediaFromFolder(context: Context, dir: File) {
        Log.d(TAG, "importMediaFromFolder: ${dir.path}")
        // get folder source id
        val sourceId = getOrCreateSourceId(context, NGMediaStore.SourceType.Local, null) ?: return
        // get all existing local paths (currently just used in a contains() check to skip duplicate imports)
        val dao = MediaDatabase.get(context).mediaDao()
        val existingPaths = dao.getLocalPathsBySource(sourceId).map { it.lowercase(Locale.ROOT) }
        // scan for new files
        val newPaths = ArrayList<String>()
        val playlistPaths = ArrayList<String>()
        scanFolderForMedia(context, dir, existingPaths, newPaths, playlistPaths)
        Log.d(TAG, "importMediaFromFolder: found ${newPaths.size} new files")
        val importCount = importLocalFiles(context, newPaths, sourceId)
        // update collection time
        markCollectionModified(context, importCount)
        // import new playlists
        if (playlistPaths.isNotEmpty()) {
            val folderIndex = getCollectionNameMap(context)
            if (folderIndex != null) {
                for (playlistPath in playlistPaths) {
                    val file = File(playlistPath)
                    if (!folderIndex.containsValue(PathUtils.removeExtension(file.name))) {
                        importM3uPlaylist(context, file)
                    }
                }
            }
        }
    }

    /**
     * Walks dir depth first, adding unknown media paths to newPaths and every playlist path to
     * playlistPaths. A folder holding .nomedia is skipped along with all its subfolders. Each call
     * catches its own errors, so an unreadable subfolder, including one where listFiles returns
     * null, ends only its own walk.
     */
    fun scanFolderForMedia(context: Context, dir: File, existingPaths: List<String>, newPaths: ArrayList<String>, playlistPaths: ArrayList<String>) {
        try {
            if (!dir.exists() || File(dir, ".nomedia").exists()) {
                return
            }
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

    /**
     * Google Drive counterpart of importDropboxFiles, driven by GoogleDriveClient.fetchChanges
     * pages and a change token. Returns the number of rows inserted.
     */
    fun importGoogleDriveMedia(context: Context, fullScan: Boolean, bypassDataCheck: Boolean): Int {
        val type = NGMediaStore.SourceType.GoogleDrive
        var client = SettingsUtils.getGoogleDriveClient(context)
        val userId = SettingsUtils.getGoogleDriveUserId(context)
        if (client == null) {
            // reset change token if bad
            if (userId != null) {
                SettingsUtils.setGoogleDriveChangeToken(context, userId, null)
                SettingsUtils.setGoogleDriveUserId(context, null)
                removeSource(context, type, userId)
            }
            return 0
        }
        val sii = createSourceImportInfo(context, type, userId) ?: return 0
        var importCount = 0
        updateImportNotification(context, type)
        // get change token for incremental import
        val changeToken = SettingsUtils.getGoogleDriveChangeToken(context, userId)
        if (changeToken == null && !fullScan) {
            Log.d(TAG, "$type first time import")
        }
        val newItems = ArrayList<ContentValues>()
		var playlists: ArrayList<GoogleDriveClient.Item>? = null
        val changes = GoogleDriveClient.Changes()
        // A null changeId asks for a full listing; otherwise only changes after the stored token
        // are listed.
        changes.changeId = if (fullScan) null else changeToken
        // The loop runs while fetchChanges returns true. It receives the supported extensions and
        // the known remote ids.
        loop@ while (client!!.fetchChanges(changes, supportedExtensions, sii.existingRemoteIds)) {
            // handle trashed
            deleteRemovedRemoteIds(context, sii, changes.trashedIds)
            // handle added
            for (item in changes.items) {
				// handle playlists
				if (isPlaylistFile(item.title)) {
					if (playlists == null) {
						playlists = ArrayList<GoogleDriveClient.Item>()
					}
					playlists.add(item)
					continue
				}
				// Remote ids are compared in lowercase.
				val itemRemoteId = item.id.lowercase(Locale.ROOT)
				// skip this item if it's already in the collection
				if (sii.existingRemoteIds.contains(itemRemoteId)) {
					continue
				}
				if (isDuplicate(context, item.title, item.size)) {
					// skip duplicates
					Log.d(TAG, "skipping duplicate from $type: ${item.title}")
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
                    // Setting client to null marks the run as stopped, which skips the token save,
                    // the summary log and the playlist import.
                    client = null
                    break@loop
                }
				// convert google drive item to base item
				val info = ItemInfo(null, item.title, item.size, null, null, item.id, changes.getDrivePath(item.parentId))
                // skip banned folders
                if (info.folderPath != null && NGMediaProviderUtil.isFolderBanned(context, info.folderPath!!)) {
                    Log.d(TAG, "skipping banned folder from ${sii.sourceType}: ${info.folderPath}/${info.fileName}")
                    continue
                }
                // get metadata
                if (!fillCloudMetadata(sii.sourceType, info)) {
                    // if no metadata, at least get url
                    info.uri = client!!.getDownloadUri(item.id)
					if (info.uri == null) {
						Log.e(TAG, "error getting $type uri: ${item.title}")
						continue
					}
                }
                val newItem = buildImportValues(context, sii, info) ?: continue
                // add to pending list to import
                newItems.add(newItem)
                // remember the remote id so it isn't added again
                sii.existingRemoteIds.add(itemRemoteId)
                // show progress
                updateImportNotification(context, type, importCount + newItems.size, 0, info.fileName)
                // flush current batch if necessary
                if (newItems.size > BATCH_SIZE) {
                    // Flushes at 17 pending rows.
                    importCount += insertMedia(context, newItems)
                    newItems.clear()
                }
            }
            if (client == null) {
                break
            }
            // save the change token unless a full scan already had one
            if (!fullScan || changeToken == null) {
                // The token is saved after each page, so the next incremental run continues from
                // the last finished page. A full scan that started with a token keeps the old one.
                SettingsUtils.setGoogleDriveChangeToken(context, userId, changes.changeId)
            }
            if (!changes.hasMore()) {
                break
            }
        }
        // flush pending changes
        if (newItems.isNotEmpty()) {
            importCount += insertMedia(context, newItems)
            newItems.clear()
        }
        if (client != null) {
            Log.d(TAG, "$type imported $importCount new items (${if (!fullScan && changeToken != null) "changes only" else "full scan"})")
        }
        // update collection time
        markCollectionModified(context, importCount)
        // import new playlists
        if (client != null && playlists != null) {
            val folderIndex = getCollectionNameMap(context)
            if (folderIndex != null) {
                for (playlist in playlists) {
                    val name = PathUtils.removeExtension(playlist.title)
                    if (folderIndex.containsValue(name)) {
                        continue
                    }
                    val content = client!!.getDownloadUri(playlist.id)
                    if (content == null) {
                        Log.e(TAG, "error getting $type uri: ${playlist.title}")
                        continue
                    }
                    importPlaylistFromUrl(context, name, content.first, content.second)
                }
            }
        }
        return importCount
    }

    /**
     * Imports MediaStore audio, and video when the videos screen is on, into the Local source.
     * Each kind needs its own permission, and nothing runs unless local media import is enabled.
     */
    fun importLocalMediaStore(context: Context) {
        if (SettingsUtils.isLocalMediaImport(context)) {
            val type = NGMediaStore.SourceType.Local
            val sourceId = getOrCreateSourceId(context, type, null) ?: return
            if (CompatUtils.hasAudioPermission(context)) {
                // get audio
                var audioCursor: Cursor? = null
                try {
                    // Only the DATA column, the file path, is read; importFromCursor does the
                    // rest.
                    audioCursor = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA), AUDIO_SELECTION, null, "${MediaStore.Audio.Media.ALBUM},${MediaStore.Audio.Media.ARTIST}")
                    if (audioCursor != null) {
                        val importCount = importFromCursor(context, audioCursor, sourceId)
                        markCollectionModified(context, importCount)
                    } else {
                        Log.e(TAG, "google audio query returned null")
                    }
                } finally {
                    MiscUtils.closeQuietly(audioCursor)
                }
            }
            if (SettingsUtils.isVideosScreenEnabled(context) && CompatUtils.hasVideoPermission(context)) {
                // get video
                var videoCursor: Cursor? = null
				try {
					videoCursor = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media.DATA), null, null, MediaStore.Video.Media.TITLE)
					if (videoCursor != null) {
						importFromCursor(context, videoCursor, sourceId)
					} else {
						Log.e(TAG, "google video query returned null")
					}
				} finally {
					MiscUtils.closeQuietly(videoCursor)
				}
			}
        }
    }

    /**
     * OneDrive counterpart of importGoogleDriveMedia. The client can supply prefetched metadata
     * and a content URI with headers for each item, so many items need no file read.
     */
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
			// Without a stored user id, the drive id becomes the account key for the source and
			// the change token.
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
        updateImportNotification(context, type)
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
        loop@ while (client!!.getChanges(changes, supportedExtensions, sii.existingRemoteIds)) {
            // handle trashed
            deleteRemovedRemoteIds(context, sii, changes.trashedIds)
            // handle added
            for (newItem in changes.items) {
				// handle playlists
				if (isPlaylistFile(newItem.name)) {
					if (playlists == null) {
						playlists = ArrayList()
					}
					playlists.add(newItem)
					continue
				}
				// skip this item if it's already in the collection
				val itemRemoteId = newItem.id.lowercase(Locale.ROOT)
				if (sii.existingRemoteIds.contains(itemRemoteId)) {
				    continue
				}
				if (isDuplicate(context, newItem.name, newItem.size)) {
					// skip duplicates
					Log.d(TAG, "skipping duplicate from $type: ${newItem.name}")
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
                val info = ItemInfo(null, newItem.name, newItem.size, newItem.mimeType, newItem.metadata, newItem.id, changes.getValueOrRoot(newItem.parentId))
                // skip banned folders
                if (info.folderPath != null && NGMediaProviderUtil.isFolderBanned(context, info.folderPath!!)) {
                    Log.d(TAG, "skipping banned folder from ${sii.sourceType}: ${info.folderPath}/${info.fileName}")
                    continue
                }
				// check metadata (OneDrive pre-fetches metadata)
				if (newItem.metadata == null && !fillCloudMetadata(sii.sourceType, info)) {
					// if no metadata, at least get url
					info.uri = newItem.contentPair
					// Reached only when the item had no prefetched metadata and no cloud database
					// row. The content URI then becomes the source for tag extraction.
					if (info.uri == null) {
						Log.e(TAG, "error getting $type uri: ${newItem.name}")
						continue
					}
				}
                val newValues = buildImportValues(context, sii, info) ?: continue
                // add to pending list to import
                newItems.add(newValues)
                // remember the remote id so it isn't added again
                sii.existingRemoteIds.add(itemRemoteId)
                // show progress
                updateImportNotification(context, type, importCount + newItems.size, 0, info.fileName)
                // flush current batch if necessary
                if (newItems.size > BATCH_SIZE) {
                    // flush at most every 250 ms
                    if (System.currentTimeMillis() - lastFlushTime > 250) {
                        // Past 17 rows, a flush also needs 250 ms since the last one.
                        // lastFlushTime starts at 0, so the first flush is never delayed; after
                        // that, rows keep piling up until the gap has passed.
                        importCount += insertMedia(context, newItems)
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
            importCount += insertMedia(context, newItems)
            newItems.clear()
        }
        if (client != null) {
            Log.d(TAG, "$type imported $importCount new items (${if (!fullScan && changeToken != null) "changes only" else "full scan"})")
        }
        // update collection time
        markCollectionModified(context, importCount)
        // import new playlists
        if (client != null && playlists != null) {
			val folderIndex = getCollectionNameMap(context)
            if (folderIndex != null) {
                for (playlist in playlists) {
					val name = PathUtils.removeExtension(playlist.name)
					if (folderIndex.containsValue(name)) {
						continue
					}
					val content = playlist.contentPair
					if (content == null) {
						Log.e(TAG, "error getting $type uri: ${playlist.name}")
						continue
					}
					importPlaylistFromUrl(context, name, content.first, content.second)
                }
            }
        }
        return importCount
    }

    /** Import local audio files and conditionally save them to the media database. */
    private fun importLocalFiles(
        context: Context,
        filePaths: List<String>,
        audioSourceId: Long
    ): Int {
        // An empty list returns 0 before any database work.
        if (filePaths.isEmpty()) {
            return 0
        }

        // Files under the app's own offline folder are not imported as local media.
        val offlineMusicPrefix = "/" + context.packageName + "/files/offline/"

        val db = MediaDatabase.get(context)
        // Library signatures are loaded once, and rows accepted during this call are tracked in
        // scannedSignatures.
        val existingSignatures = db.mediaDao().getSignaturesByType(NGMediaStore.MediaType.Audio.value)
        val scannedSignatures = ArrayList<String>()

        val audioCvs = ArrayList<ContentValues>()
        var totalImported = 0
        val numFiles = filePaths.size
        for ((fileIndex, filePath) in filePaths.withIndex()) {
            try {
                // Skip files in the app's offline folder
                if (filePath.contains(offlineMusicPrefix)) {
                    Log.d(TAG, "skipping offline folder: $filePath")
                    continue
                }

                val file = File(filePath)
                // relativePath is both the banned-folder key and the stored FolderPath.
                val relativePath = PathUtils.getRelativeExternalPath(context, file.parent)

                // Check for banned folders
                if (!TextUtils.isEmpty(relativePath) && NGMediaProviderUtil.isBannedFolder(context, relativePath)) {
                    Log.d(TAG, "skipping banned folder: " + file.path)
                    continue
                }

                val info = ItemInfo(file)
                val cvs = createContentValues(context, info) ?: continue
                val signature = cvs.getAsString("Signature")
                // For a repeated signature, an existing row whose LocalPath is no longer readable
                // is pointed at this file instead of adding a row; otherwise the file is skipped.
                if (existingSignatures.contains(signature) || scannedSignatures.contains(signature)) {
                    val mediaInfo = db.mediaDao().getMediaInfoBySignature(signature!!)
                    // check if DB entry is an orphaned entry (missing local copy)
                    if (mediaInfo != null && mediaInfo.localPath != null && !PathUtils.isReadableFile(mediaInfo.localPath)) {
                        updateLocalPath(context, mediaInfo.id, filePath, relativePath)
                        Log.d(TAG, "updated localPath on orphaned entry: signature=$signature, path=$filePath")
                    } else {
                        Log.d(TAG, "skipping local duplicate: signature=$signature, path=$filePath")
                    }
                    continue
                }
                scannedSignatures.add(signature)
                info.data?.let { ArtworkUtils.saveEmbeddedPicture(context, signature!!, it) }
                cvs.put("SourceId", audioSourceId)
                cvs.put("LocalPath", filePath)
                if (relativePath != null) {
                    cvs.put("FolderPath", relativePath)
                }
                audioCvs.add(cvs)

                // Progress uses the position in filePaths, so skipped files still advance the
                // count.
                updateImportNotification(context, NGMediaStore.SourceType.Local, fileIndex + 1, numFiles, info.fileName)
            } catch (e: InterruptedException) {
                // An interrupt stops the loop, but rows already accepted are still inserted below.
                Log.e(TAG, "interrupted importing audio file: $filePath")
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                Log.e(TAG, "error importing audio file: $filePath", e)
                continue
            }

            if (audioCvs.size > batchSize) {
                totalImported += insertMedia(context, audioCvs)
                audioCvs.clear()
            }
        }

        // Save any unsaved changes
        if (audioCvs.isNotEmpty()) {
            totalImported += insertMedia(context, audioCvs)
        }

        return totalImported
    }

    /** Imports the given local paths that aren't in the library yet. */
    fun importLocalPaths(context: Context, paths: List<String>) {
        // Without a Local source id nothing is imported.
        getOrCreateSourceId(context, NGMediaStore.SourceType.Local, null)?.let { sourceId ->
            // filter any paths that have already been scanned, paths are compared case-insensitively
            val existingPaths = ArrayList<String>()
            // The list named signatures holds the source's local paths, which are compared in
            // lowercase.
            val signatures = MediaDatabase.get(context).mediaDao().getLocalPathsBySource(sourceId)
            for (signature in signatures) {
                existingPaths.add(signature.lowercase())
            }

            val newPaths = ArrayList<String>()
            for (path in paths) {
                // skip duplicates and unreadable paths
                if (!existingPaths.contains(path.lowercase()) && PathUtils.isReadableFile(path)) {
                    newPaths.add(path)
                }
            }

            val imported = importLocalFiles(context, newPaths, sourceId)
            markCollectionModified(context, imported)
        }
    }

    /** Import m3u playlist from url */
    private fun importPlaylistFromUrl(
        context: Context, filename: String,
        playlistUrl: Uri, headers: Map<String, String>?
    ) {
        // Downloads the playlist text with the given headers, parses it as m3u and saves it under
        // filename with the current time. A failed fetch, a parse failure or an empty result is
        // logged, and nothing is saved.
        val helper = WebserviceHelper(context, playlistUrl.toString())
        if (headers != null) {
            for (name in headers.keys) {
                helper.setHeader(name, headers[name])
            }
        }

        val result = helper.fetchBase()
        if (result == null || !result.isSuccess) {
            Log.e(TAG, "get $filename error" + (if (result != null) " " + result.statusCode else ""))
            return
        }

        val playlist = NGMediaProviderUtil.parseM3uPlaylist(context, result.text)
        if (playlist == null) {
            Log.e(TAG, "error parsing m3u playlist: $filename")
            return
        }

        if (playlist.size == 0) {
            Log.e(TAG, "m3u playlist is empty or tracks not found: $filename")
            return
        }

        NGMediaProviderUtil.savePlaylist(context, filename, playlist, System.currentTimeMillis())
    }

    /** Returns the newest ModificationDate in the AirSync Media table, or null on error. */
    private fun getMaxModificationDate(db: SQLiteDatabase): Long? {
        var c: Cursor? = null
        try {
            // MAX returns one row even for an empty table, and its value goes through
            // NGMediaProviderUtil.parseDate. 0 is returned only when no row comes back.
            c = db.rawQuery("SELECT MAX(ModificationDate) FROM Media", null)
            if (c != null && c.moveToNext()) {
                return NGMediaProviderUtil.parseDate(c.getString(0))
            }
            return 0L
        } catch (e: Exception) {
            Log.exception(TAG, "error getting max modDate", e)
            return null
        } finally {
            MiscUtils.closeQuietly(c)
        }
    }

    /** Get mediaId based on local path. */
    fun findMediaIdByLocalPath(db: SQLiteDatabase?, path: String): Long {
        // Tries the exact Location first, then any row ending in "/" plus the file name. Example:
        // "/storage/X/Music/a.mp3" with no exact match then matches "music/a.mp3", and when
        // several folders hold a.mp3 the first row returned wins. The second query runs even if
        // the first threw.
        var cursor: Cursor? = null
        try {
            // Search by exact location first
            val downloadMap = arrayOf("_id")
            cursor = db!!.query(
                "Media",
                downloadMap, "Location=?",
                arrayOf(path), null, null, null
            )
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            MiscUtils.closeQuietly(cursor)
        }

        try {
            // Fall back to matching by file name
            val filename = File(path).name
            cursor = db!!.query(
                "Media",
                arrayOf("_id"),
                "Location LIKE ?",
                arrayOf("%/$filename"), null, null, null
            )
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            MiscUtils.closeQuietly(cursor)
        }
        // -1 means neither query found a row.
        return -1
    }
}
