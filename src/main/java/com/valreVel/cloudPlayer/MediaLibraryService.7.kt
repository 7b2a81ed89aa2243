package com.valreVel.cloudPlayer

import android.app.Service
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import com.valreVel.androidPlayer.R
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.BitmapUtils
import com.valreVel.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

internal class MediaLibraryService : Service(), Handler.Callback {
    internal val allMediaExtensions = lazy { loadAllMediaExtensions() }
    internal val audioExtensions = lazy { loadAudioExtensions() }
    internal val playlistExtensions = lazy { loadPlaylistExtensions() }
    internal lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler
    val lazyServiceConnection: Lazy<ServiceConnection?>

    companion object {
        val EXTRA_FLAGS2: String
        val EXTRA_PLAYLIST_ID: String
        val EXTRA_COLLECTION: String
        internal val FLAG_CLOUD: Int
        private val NOTIFICATION_ID: Int
        private val COLUMN_ALBUM_NAME: Int
        // Returns false when the source cannot be read or its audio codec is unknown, leaving
        // itemInfo untouched; on success fills size (only if positive), mimeType, isFolder,
        // metadata and data. Requires itemInfo.uri to be non-null.
        fun extractItemMetadata(context: Context, itemInfo: ItemInfo): Boolean {
            var codec: NGMediaStore.AudioCodec = NGMediaStore.AudioCodec.Unknown
            val metadataBuilder = MediaMetadataCompat.Builder()
            val uri = itemInfo.uri!!
            val isFile = "file" == uri.first.scheme
            // For file URIs the name comes from the path, so it can differ from itemInfo.fileName.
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
            // -1 means no usable size; itemInfo.size keeps its old value unless a positive size
            // was read.
            var size = -1L
            try {
                val start = System.currentTimeMillis()
                Log.info(tag, "importing: ${itemInfo.fileName}")
                // A failure here goes to the outer catch and returns false; the retriever is still
                // released in finally.
                mmr.setDataSource(context, itemInfo.uri!!.first, itemInfo.uri!!.second)
                Log.info(tag, "setDataSource took ${System.currentTimeMillis() - start}ms for ${itemInfo.fileName}")
                try {
                    // Error rather than Exception is caught, so a failure while reading the
                    // picture leaves data null and the import goes on.
                    data = mmr.embeddedPicture
                } catch (er: Error) {
                    Log.warn(tag, "getEmbeddedPicture error", er)
                }
                val title = mmr.extractMetadata("title")
                if (!TextUtils.isEmpty(title)) {
                    metadataBuilder.f(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                }
                val artist = mmr.extractMetadata("artist")
                if (!TextUtils.isEmpty(artist)) {
                    metadataBuilder.f(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                }
                albumName = mmr.extractMetadata("album")
                albumArtist = mmr.extractMetadata("album_artist")
                val genre = mmr.extractMetadata("genre")
                if (!TextUtils.isEmpty(genre)) {
                    metadataBuilder.f(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                }
                val composer = mmr.extractMetadata("composer")
                if (!TextUtils.isEmpty(composer)) {
                    metadataBuilder.f(MediaMetadataCompat.METADATA_KEY_COMPOSER, composer)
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
                    codec = NGMediaStore.AudioCodec.fromString(codecStr)
                }
                val sizeStr = mmr.extractMetadata("size")
                size = sizeStr?.toLongOrNull() ?: -1L
                val starRatingStr = mmr.extractMetadata("star_rating")
                if (starRatingStr != null) {
                    try {
                        val starRating = starRatingStr.toInt()
                        // Only ratings 1 to 5 are kept; 0, out-of-range and non-numeric values are
                        // dropped silently.
                        if (starRating > 0 && starRating <= 5) {
                            metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING,
                                    RatingCompat.k(5, starRating))
                        }
                    } catch (e: Exception) {
                        // intentionally left blank
                    }

                }
                if (hasVideo && itemInfo.fileName!!.endsWith(".m4a")) {
                    // .m4a files are treated as audio
                    hasVideo = false
                }
                // A video frame is used as artwork only when there is no embedded picture, and
                // after the .m4a override has cleared hasVideo.
                if (data == null && hasVideo) {
                    try {
                        data = mmr.getFrameAtTime(if (isFile) -1L else 0L)
                    } catch (er: Error) {
                        Log.warn(tag, "getFrameAtTime error", er)
                    }
                    if (data == null) {
                        Log.info(tag, "failed to get frame from video: ${fileName!!}")
                    } else {
                        // check if we need to rotate the bitmap
                        val rotateStr = mmr.extractMetadata("rotate")
                        if (!TextUtils.isEmpty(rotateStr)) {
                            try {
                                val rotate = Integer.valueOf(rotateStr)
                                // If rotation fails or returns null, the unrotated frame is kept.
                                val rotatedBitmap = BitmapUtils.rotate(data, rotate)
                                if (rotatedBitmap != null) {
                                    data = rotatedBitmap
                                }
                            } catch (e: Exception) {
                                Log.warn(tag, "error rotating embeddedPicture", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // IllegalStateException is logged at info level without a stack trace; anything
                // else is logged as an error.
                if (e is IllegalStateException) {
                    Log.info(tag, String.format("error getting metadata: %s (%s)", fileName, e))
                } else {
                    Log.error(tag, "error getting metadata: ${fileName!!}", e)
                }
                return false
            } finally {
                mmr.release()
            }
            // Checked after release so the retriever is always freed. A missing codec tag also
            // leaves codec Unknown, so such files are rejected too.
            if (codec == NGMediaStore.AudioCodec.Unknown) {
                Log.info(tag, "ignoring file with unsupported codec=$codecStr, fileName=$fileName")
                // unknown audio codec, ignore file
                return false
            }
            if (!TextUtils.isEmpty(albumName)) {
                albumName = dedupeSemicolonName(albumName)
            }
            if (!TextUtils.isEmpty(albumArtist)) {
                albumArtist = dedupeSemicolonName(albumArtist)
            }
            if (!TextUtils.isEmpty(duration)) {
                // Trimming every char up to ' ' removes control characters as well as spaces.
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
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration!!.toLong())
                } catch (e: Exception) {
                    Log.warn(tag, "duration parse error: ${fileName!!}", e)
                }
            }
            var yearInt = -1
            if (!TextUtils.isEmpty(year)) {
                // Tries a full timestamp, then yyyy-MM-dd, then a bare integer: "2004-05-01" gives
                // 2004 and "1999" gives 1999. Something like "2004-05" fails all three, is logged,
                // and gives -1.
                yearInt = try {
                    val yearDate = arrayOf("yyyy-MM-dd'T'hh:mm:ss'Z'", "yyyy-MM-dd")
                    var found = false
                    val yearValue: Int
                    var yearValueInt = -1
                    for (i in yearDate.indices) {
                        try {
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
                    Log.warn(tag, "year parse error: ${fileName!!}", e)
                    -1
                }

            }
            if (yearInt != -1) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, yearInt.toLong())
            }
            // "Greatest Hits (Disc 2)" gives disc 2 and album "Greatest Hits". The match ignores
            // case ("(DISK 3)" also matches), and any text after the closing parenthesis is
            // dropped with the disc part.
            if (!TextUtils.isEmpty(albumName)) {
                val albumNameLC = albumName!!.toLowerCase(Locale.ROOT)
                var idx = albumNameLC.indexOf("(disc ")
                if (idx == -1) {
                    idx = albumNameLC.indexOf("(disk ")
                }
                if (idx != -1) {
                    val endIdx = albumName.indexOf(')', idx)
                    // Without a closing parenthesis the album name is left unchanged and no disc
                    // number is taken from it.
                    if (endIdx != -1) {
                        discNumber = try {
                            val matcher = Pattern.compile("\\d+").matcher(albumName.substring(idx, endIdx))
                            if (matcher.find()) {
                                val dStr = matcher.group()
                                val discNumberTmp = dStr.toInt()
                                // A disc of 0, or no digits at all, gives -1, but the name is
                                // still stripped.
                                if (discNumberTmp > 0)
                                    discNumberTmp
                                else
                                    -1
                            } else
                                -1
                        } catch (e: Exception) {
                            Log.warn(tag, "disc from albumName parse error: ${fileName!!}", e)
                            -1
                        }

                        // strip the disc from albumName
                        albumName = albumName.substring(0, idx).trim { it <= ' ' }
                    }
                }
            }
            // The disc tag is read only when a track tag exists. A positive disc tag overrides any
            // disc number taken from the album name.
            if (!TextUtils.isEmpty(trackStr)) {
                if (!TextUtils.isEmpty(discStr)) {
                    try {
                        var dstr = discStr!! // TODO: maybe check for separators other than '/'?
                        // "1/2" gives disc 1. Only the part before the first '/' is parsed.
                        var idx = dstr.indexOf("/")
                        if (idx != -1) {
                            dstr = dstr.substring(0, idx).trim { it <= ' ' }
                        }
                        idx = dstr.toInt()
                        if (idx > 0) {
                            discNumber = idx
                        }
                    } catch (e: Exception) {
                        Log.warn(tag, "disc parse error: ${fileName!!}", e)
                    }

                }

                // "3/12" gives track 3. A value that does not parse is logged and gives -1, so no
                // track number is stored.
                trackNumber = try {
                    var tstr = trackStr!!
                    val idx = tstr.indexOf("/") // TODO: maybe check for separators other than '/'?
                    if (idx != -1) {
                        tstr = tstr.substring(0, idx).trim { it <= ' ' }
                    }
                    tstr.toInt()
                } catch (e: Exception) {
                    Log.warn(tag, "track parse error: ${fileName!!}", e)
                    -1
                }
            }
            if (discNumber != -1) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNumber.toLong())
            }
            if (trackNumber != -1) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber.toLong())
            }
            // This runs after deduping, so the compilation flag always replaces any album artist
            // read from the tags.
            if ("1" == albumIsCompilationStr) {
                albumArtist = context.getString(R.string.various_artists)
            }
            if (!TextUtils.isEmpty(albumName)) {
                metadataBuilder.f(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
            }
            if (!TextUtils.isEmpty(albumArtist)) {
                metadataBuilder.f(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)
            }
            // The codec goes in under a string key by reflection, so it is stored even though
            // MediaMetadataCompat has no constant for it.
            MediaCompat.putLongViaReflection(metadataBuilder, "android.media.metadata.CODEC_AUDIO",
                    codec.value)
            if (size > 0) {
                itemInfo.size = size
            }
            itemInfo.mimeType = mimeType
            itemInfo.isFolder = hasVideo
            itemInfo.metadata = metadataBuilder.build()
            itemInfo.data = data
            return true
        }

    }
}
