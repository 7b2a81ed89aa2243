/*
 * Turns raw image bytes into stored album artwork, records it in the media database, and queries
 * remote services for album covers, artist images and artist biographies. Bytes from
 * loadArtworkBytes or an embedded picture go to decodeAndSaveArtwork, which decodes them with
 * per-thread options and hands the bitmap to writeScaledArtwork. That writes a full-size JPEG,
 * takes a vibrant colour, crops to a square and writes one "-<size>" copy per requested size.
 * Callers then evict the cache entry and upsert an Artwork row. The search methods issue
 * synchronous OkHttp calls on App.httpClient, build their URLs from decrypted or Base64-decoded
 * constants, and parse the JSON into AlbumSearchResult or ArtistInfo, which filterAlbumResults and
 * findBestAlbumMatch rank.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import android.view.WindowManager

import androidx.palette.graphics.Palette

import com.valreVel.androidPlayer.R
import com.valreVel.db.MediaDatabase
import com.valreVel.db.models.Artwork
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.util.CryptoUtils
import com.valreVel.util.FileUtils
import com.valreVel.util.Log
import com.valreVel.util.PrefUtils
import com.valreVel.util.StringUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Date
import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ArtworkUtils {

    companion object {
        private val TAG             = "ArtworkUtils"
        /**
         * Preference keys for the computed medium and large sizes; a stored value of -1 means the
         * size has not been computed yet.
         */
        private val artworkSizeMediumKey = "ArtworkSizeMedium"
        private val artworkSizeLargeKey  = "ArtworkSizeLarge"

        /**
         * Each thread gets its own Options object, because the object carries a mutable scratch
         * buffer that concurrent decodes on different threads must not share.
         */
        private val OPTIONS = object : ThreadLocal<BitmapFactory.Options>() {
            override fun initialValue(): BitmapFactory.Options {
                val opt = BitmapFactory.Options()
                try {
                    // A 128 KB scratch buffer for decoding; if allocating it runs out of memory,
                    // the options are still returned without it, so decoding goes ahead anyway.
                    opt.inTempStorage = ByteArray(128 * 1024)
                } catch (e: OutOfMemoryError) {
                    Log.e(ArtworkUtils.TAG, "BitmapOptions OOM")
                }

                opt.inInputShareable = true
                opt.inPurgeable = true
                // With inScaled off, decoded bitmaps keep their pixel dimensions instead of being
                // rescaled for screen density.
                opt.inScaled = false
                return opt
            }
        }

        // service endpoints, credentials and query parameter names
        private val itunesBaseUrlBytes = byteArrayOf(104, 116, 116, 112, 115, 58, 47, 47, 105, 116, 117, 110, 101, 115, 46, 97, 112, 112, 108, 101, 46, 99, 111, 109, 47)
        /**
         * These UTF-8 bytes are the key that CryptoUtils.decrypt uses for discogsUrlCipher,
         * discogsKeyCipher and lastfmKeyCipher.
         */
        private val httpKeySeed        = "android.net.http"
        private val discogsUrlCipher   = "XA/tE2aAf4URXU0AObJdh+3jgffFaVzlKZUpY16w7vyXgXKHnd+wu60+5HLPRlao"
        private val discogsKeyCipher   = "raVBcScS7uR+KFofgAAauEYFubO+kiXmxYFIiONbEXGeDfimHCK5/YO8e4KQ+Wm6"
        private val lastfmKeyCipher    = "5CIC8DSEomPlVzNgCkSd2A"
        private val lastfmUrlCipher    = "Jh4VQKrBx5iI/HaOoe7+lQ"
        private val lastfmAlbumMethod  = "album.search"
        /**
         * The parameter-name constants are Base64 text that is decoded with flag 0 each time a
         * query parameter is added.
         */
        private val keyParamName       = "YXBpX2tleQ"
        private val formatParamName    = "Zm9ybWF0"
        private val methodParamName    = "bWV0aG9k"
        private val trackParamName     = "dHJhY2s"
        private val artistParamName    = "YXJ0aXN0"
        private val mbidParamName      = "bWJpZA"
        private val albumParamName     = "YWxidW0"

        // known placeholder artwork signatures (byte size / hash pairs)
        private val knownSizes = intArrayOf(
                29630, 26593, 13502, 13068, 53058,
                88145, 89495, 34292, 28578, 29271
        )
        /**
         * Paired with knownSizes by index: isPlaceholderArtwork matches only when the size and the
         * hash at the same index both agree, so the two arrays must keep the same length and
         * order.
         */
        private val knownHashes = arrayOf(
                "8e26ecec71228ee1ceb40a5c430a0b1e",
                "73083c9b3b4868dc3902926c7fe002ef",
                "f9d0268de2505d4b5e3becb5225853f9",
                "1c117ac7c5303f4a273546e0965c5573",
                "688720ac7373d5940c2600fa74021237",
                "573e957e111f4ff846fbd6cf241c2bbd",
                "25117295004fc0f61704da1e43c711da",
                "5eaf791093bdb8eb07d5d8ec006841d9",
                "ad954f81de9e9ece5a3934c5a19673f2",
                "1b0824367ccdc61b135ae5e8eadb5cee"
        )

        /**
         * This string is not used for a class lookup; its UTF-8 bytes are the decrypt key for the
         * three secretCipher values.
         */
        private val utilsClassName = "java.util.Arrays"
        private val secretCipherW = "E7edYP+/PnRNsObsqJbvI3rFQWzv+Ju2xTRxB9qQiV3="
        private val secretCipherX = "cJeWoOevg6h5rofc14+HSZILnT3lJ9OeF2M5Qey5+kb="
        private val secretCipherY = "xiPH9qsSQxKhwmCWP13M7GsfyO+oClUg89IxwqRKdqeJx4Xvts8G5cHNwnsR8M51"

        /**
         * Creates any missing parent directories and writes the bitmap as a JPEG at quality 75. ok
         * becomes true once compress returns without throwing, and the stream is closed in finally
         * on every path.
         */
        private fun writeBitmapJpeg(bmp: Bitmap, file: File): Boolean {
            var outStream: FileOutputStream? = null
            var ok = false
            try {
                val parent = file.parentFile
                parent?.mkdirs()

                try {
                    outStream = FileOutputStream(file)
                } catch (e: FileNotFoundException) {
                    outStream = FileOutputStream(file)
                }

                bmp.compress(Bitmap.CompressFormat.JPEG, 75, outStream!!)
                ok = true
            } catch (e: Exception) {
                Log.e(TAG, "failed to write bitmap file", e)
            } finally {
                try {
                    outStream?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "error closing stream", e)
                }
            }
            return ok
        }

        /**
         * Takes over bmp: the caller must not use it afterwards, because on the normal paths it,
         * or its cropped copy, is recycled here. The full-size file is written uncropped at file,
         * and the square thumbnails sit beside it.
         */
        fun writeScaledArtwork(bmp: Bitmap, file: File, sizes: IntArray): ArtworkSaveResult {
            val result = ArtworkSaveResult()
            // success stays false unless a thumbnail write succeeds, so an empty sizes array
            // returns false even though the full-size file was written.
            result.success = false

            if (!writeBitmapJpeg(bmp, file)) {
                Log.e(TAG, "error saving bitmap ${file.path}")
                bmp.recycle()
                return result
            }

            // extract a palette color from full-size artwork
            try {
                // The palette is taken from the full uncropped image. Color.BLACK is the fallback,
                // which upsertArtworkRecord later stores as no colour.
                val palette = Palette.Builder(bmp).generate()
                result.vibrantColor = palette.getVibrantColor(Color.BLACK)
            } catch (e: Exception) {
                Log.e(TAG, "palette error", e)
            }

            // square-crop for scaled variants
            val w = bmp.width
            val h = bmp.height
            var workBitmap = bmp
            try {
                // A wide image keeps a centred square. For 800x600 the crop starts at x = 400 -
                // 300 = 100 with side 600. A tall image, such as 600x800, keeps its top 600x600
                // square.
                if (w > h) {
                    val cropped = Bitmap.createBitmap(bmp, w / 2 - h / 2, 0, h, h)
                    bmp.recycle()
                    workBitmap = cropped
                } else if (w < h) {
                    val cropped = Bitmap.createBitmap(bmp, 0, 0, w, w)
                    bmp.recycle()
                    workBitmap = cropped
                }
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "error cropping bitmap", e)
                bmp.recycle()
                return result
            }

            // write scaled variants
            for (size in sizes) {
                // Thumbnails are named "<full path>-<size>", for example ".../a/abc-280", and
                // deleteArtworkFiles relies on the same pattern.
                val thumbFile = File(file.path + "-" + size)
                var scaledBitmap = Bitmap.createScaledBitmap(workBitmap, size, size, true)

                // success holds the result of the latest write only, and the loop stops at the
                // first failed write, so a true result means every size was written.
                result.success = writeBitmapJpeg(scaledBitmap, thumbFile)

                // createScaledBitmap can return the source instance itself when no scaling is
                // needed, and that one must survive until the final recycle of workBitmap.
                if (scaledBitmap !== workBitmap) {
                    scaledBitmap.recycle()
                }

                if (!result.success) {
                    Log.e(TAG, "error saving bitmap ${file.path}")
                    break
                }
            }

            workBitmap.recycle()
            return result
        }

        /**
         * Decodes the bytes with this thread's OPTIONS. Any decode failure, including out of
         * memory or undecodable data, returns a result with success false and writes no file.
         */
        private fun decodeAndSaveArtwork(imgBytes: ByteArray, artworkFile: File, artworkSizes: IntArray): ArtworkSaveResult {
            val result = ArtworkSaveResult()
            result.success = false

            var bitmap: Bitmap? = null

            try {
                bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size, OPTIONS.get())
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "out of memory decoding artwork")
                return result
            } catch (e: Exception) {
                Log.e(TAG, "error decoding artwork", e)
                return result
            }

            // decodeByteArray returns null rather than throwing for data it cannot read as an
            // image.
            if (bitmap == null) {
                Log.e(TAG, "failed to decode artwork")
                return result
            }

            return writeScaledArtwork(bitmap, artworkFile, artworkSizes)
        }

        /**
         * Writes the full-size file and only the medium thumbnail. On success it evicts the cache
         * entry keyed by the file's URI, so a stale bitmap for the same path is not served.
         */
        fun saveArtworkAtDefaultSize(context: Context, data: ByteArray, file: File): ArtworkSaveResult {
            val result = decodeAndSaveArtwork(data, file, intArrayOf(getMediumArtworkSize(context)))
            if (result.success) {
                ArtworkCache.getInstance(context).evictArtwork(Uri.fromFile(file).toString())
            }
            return result
        }

        /**
         * Like saveArtworkAtDefaultSize, but writes both the medium and the large thumbnail from
         * getArtworkSizes.
         */
        fun saveArtworkFile(context: Context, data: ByteArray, file: File): ArtworkSaveResult {
            val result = decodeAndSaveArtwork(data, file, getArtworkSizes(context))
            if (result.success) {
                ArtworkCache.getInstance(context).evictArtwork(Uri.fromFile(file).toString())
            }
            return result
        }

        /**
         * Resolves R.integer.grid_columns as if the screen width were the smallest screen width,
         * so the count is the same in portrait and landscape. It does this by briefly changing the
         * shared Resources configuration and then restoring an unmodified copy.
         */
        fun getGridColumns(context: Context): Int {
            val resources = context.resources
            val resources2 = resources
            val configuration = resources2.configuration
            var config1 = Configuration(configuration)
            var config2 = Configuration(configuration)
            config1.screenWidthDp = config1.smallestScreenWidthDp
            resources2.updateConfiguration(config1, resources2.displayMetrics)
            val columnCount = resources2.getInteger(R.integer.grid_columns)
            resources2.updateConfiguration(config2, resources2.displayMetrics)
            return columnCount
        }

        fun getDisplayWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        /**
         * The shorter display side in pixels, computed once and cached in preferences. Later
         * changes to the display are not picked up while the stored value exists.
         */
        fun getLargeArtworkSize(context: Context): Int {
            val key: String = artworkSizeLargeKey
            val defaultValue = -1
            var value = PrefUtils.getCachedInt(context, key, defaultValue)
            if (value == -1) {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)
                value = Math.min(size.x, size.y)
                PrefUtils.setIntPref(context, key, value)
            }
            return value
        }

        /**
         * The shorter display side divided by the grid column count, rounded up to a multiple of
         * 20. For a 1080 px side and 4 columns: 1080 / 4 = 270, remainder 10, so 270 + 10 = 280.
         * For 3 columns, 360 has remainder 0 and stays 360.
         */
        fun getMediumArtworkSize(context: Context): Int {
            val key: String = artworkSizeMediumKey
            val defaultValue = -1
            var value = PrefUtils.getCachedInt(context, key, defaultValue)
            if (value == -1) {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)
                value = Math.min(size.x, size.y)
                // Integer division, so any fractional pixel is dropped before the rounding to 20.
                value = value / getGridColumns(context)
                val remainder = value % 20
                if (remainder != 0) {
                    value += 20 - remainder
                }
                PrefUtils.setIntPref(context, key, value)
            }
            return value
        }

        fun getArtworkSizes(context: Context): IntArray {
            return intArrayOf(getMediumArtworkSize(context), getLargeArtworkSize(context))
        }

        /**
         * Splits files into subfolders by the key's first character: key "abc" maps to "<artwork
         * dir>/a/abc". An empty key throws at key[0].
         */
        fun getArtworkFile(context: Context, key: String): File {
            val path = StringBuilder()
            path.append(getArtworkDirectory(context)).append(File.separator).append(key[0]).append(File.separator).append(key)
            return File(path.toString())
        }

        /**
         * Looks up the row by local path. An existing row gets a new date, signature and colour
         * and keeps its id; otherwise a new Artwork with a null id is inserted and the insert's
         * return value is returned. Black is stored as a null colour.
         */
        fun upsertArtworkRecord(context: Context, localPath: String, vibrantColor: Int, dateModified: Long = System.currentTimeMillis(), signature: String? = null): Long {
            var color: Int? = null
            if (vibrantColor != Color.BLACK) {
                color = vibrantColor
            }

            val dao = MediaDatabase.get(context).artworkDao()
            val existingId = dao.getIdByLocalPath(localPath)
            if (existingId != null) {
                dao.updateDateAndColor(existingId, dateModified, signature, color)
                return existingId
            } else {
                val artwork = Artwork(null, localPath, signature, Date(dateModified), color)
                return dao.insert(artwork)
            }
        }

        /**
         * Removes the full-size file and the thumbnails for the sizes currently in preferences.
         * The cache entry is evicted even when a deletion fails, because the exception is caught
         * first.
         */
        fun deleteArtworkFiles(context: Context, filePath: String) {
            val sizes = getArtworkSizes(context)
            val artworkFile = File(filePath)
            try {
                if (artworkFile.exists()) {
                    artworkFile.delete()
                }
                for (size in sizes) {
                    val s = artworkFile.path + "-" + size
                    val thumb = File(s)
                    if (thumb.exists()) {
                        thumb.delete()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "error deleting artwork files", e)
            }

            ArtworkCache.getInstance(context).evictArtwork(Uri.fromFile(artworkFile).toString())
        }

        /**
         * Looks only at the part after the last '/', ignoring case, for any of three markers. A
         * path with no slash is never treated as bad.
         */
        fun isBadTagPath(path: String): Boolean {
            val slashIndex = path.lastIndexOf("/")
            if (slashIndex == -1) return false

            val lowerPath = path.lowercase(Locale.ROOT)
            if (lowerPath.indexOf("+clean", slashIndex) != -1 ||
                lowerPath.indexOf("statsclean", slashIndex) != -1 ||
                lowerPath.indexOf("_bad_tag", slashIndex) != -1
            ) {
                return true
            }
            return false
        }

        /**
         * Draws a 2x2 collage from up to four image paths. When a path is missing or fails to
         * decode, the most recently decoded bitmap is drawn again in that quadrant, so a single
         * valid path fills all four. Returns null if nothing decoded.
         */
        fun createCollageBitmap(artworkPaths: List<String>, size: Int): Bitmap? {
            var fallback: Bitmap? = null
            var count = 0
            val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)

            for (i in 0 until 4) {
                if (i < artworkPaths.size) {
                    var artworkBitmap: Bitmap? = null
                    try {
                        artworkBitmap = BitmapFactory.decodeFile(artworkPaths[i], OPTIONS.get())
                    } catch (e: OutOfMemoryError) {
                        Log.e(TAG, "out of memory decoding artwork")
                        artworkBitmap = null
                    } catch (e: Exception) {
                        Log.e(TAG, "error decoding artwork", e)
                        artworkBitmap = null
                    }

                    // Only one decoded bitmap is kept at a time; the previous one is recycled once
                    // a newer one replaces it.
                    if (artworkBitmap != null) {
                        if (fallback != null) {
                            fallback.recycle()
                        }
                        fallback = artworkBitmap
                    }
                }

                if (fallback != null) {
                    val half = size / 2
                    val righthalf = i % 2 != 0
                    // Quadrants by index: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                    // Here i < 2 places the tile in rows 0..half.
                    val bottomhalf = i < 2
                    val topleft = if (righthalf) half else 0
                    val topTop = if (bottomhalf) 0 else half
                    val bottomRight = if (righthalf) size else half
                    val bottomBottom = if (bottomhalf) half else size
                    // A null source rectangle scales the whole bitmap into the quadrant. For an
                    // odd size such as 301, half is 150 and the right and bottom tiles span
                    // 150..301.
                    canvas.drawBitmap(fallback, null, Rect(topleft, topTop, bottomRight, bottomBottom), null)
                    count++
                }
            }

            if (fallback != null) {
                fallback.recycle()
            }

            if (count == 0) {
                result.recycle()
                return null
            }

            return result
        }

        @Throws(JSONException::class)
        fun parseItunesResults(jsonString: String): ArrayList<AlbumSearchResult> {
            val root = JSONObject(jsonString)
            val output = ArrayList<AlbumSearchResult>()
            val entries = root.optJSONArray("results")
            if (entries != null) {
                for (idx in 0 until entries.length()) {
                    val item = entries.getJSONObject(idx)
                    val albumName = item.getString("collectionName")
                    val artistName = item.getString("artistName")
                    val rawUrl = item.getString("artworkUrl100")
                    if (rawUrl.indexOf("100x100") != -1) {
                        val largeUrl = rawUrl.replace("100x100", "1200x1200")
                        val smallUrl = rawUrl.replace("100x100", "500x500")
                        output.add(AlbumSearchResult(albumName, artistName, largeUrl, smallUrl))
                    }
                }
            }

            return output
        }

        /**
         * Builds "<base>/search?media=music&entity=album&attribute=albumTerm&term=<albumName>" and
         * blocks the calling thread on the request. It returns null on a non-2xx response, an
         * empty body or any exception, and a possibly empty list otherwise.
         */
        fun searchItunesAlbums(albumName: String): ArrayList<AlbumSearchResult>? {
            try {
                val baseUrl = String(itunesBaseUrlBytes)
                val okURL = baseUrl.toHttpUrlOrNull()
                if (okURL == null) return null

                val builder = okURL.newBuilder()
                if (builder == null) return null

                builder.addPathSegment("search")
                builder.addQueryParameter("media", "music")
                builder.addQueryParameter("entity", "album")
                builder.addQueryParameter("attribute", "albumTerm")
                builder.addQueryParameter("term", albumName)

                val httpReq = Request.Builder()
                    .url(builder.build())
                    .build()

                val resp = App.httpClient.newCall(httpReq).execute()
                if (!resp.isSuccessful) {
                    Log.e(TAG, "album search error " + resp.code)
                    return null
                }

                val respBody = resp.body
                var respStr: String? = null
                if (respBody != null) {
                    respStr = respBody.charStream().readText()
                }

                if (respStr != null) {
                    return parseItunesResults(respStr)
                }
            } catch (e: Exception) {
                Log.e(TAG, "album search error", e)
            }

            return null
        }

        /**
         * Takes two blocking requests: findArtistId resolves the artist's id first, then
         * "artists/<id>" is fetched with the key and secret in the Authorization header. Returns
         * the "uri" of every image, or null when the id, the response or the images are missing.
         */
        fun fetchArtistImages(context: Context, artistName: String): ArrayList<String>? {
            val discogsId = findArtistId(context, artistName) ?: return null

            try {
                var bundleBytes = CryptoUtils.decrypt(ArtworkUtils.utilsClassName.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.secretCipherW, 0))
                val discogsUrl = String(bundleBytes)

                bundleBytes = CryptoUtils.decrypt(ArtworkUtils.utilsClassName.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.secretCipherX, 0))
                val discogsKey = String(bundleBytes)

                bundleBytes = CryptoUtils.decrypt(ArtworkUtils.utilsClassName.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.secretCipherY, 0))
                val discogsSecret = String(bundleBytes)

                val baseUrl = discogsUrl.toHttpUrlOrNull()
                    ?: return null

                val builder = baseUrl.newBuilder()
                    ?: return null
                // addPathSegments splits on '/', so this adds the two segments "artists" and the
                // id.
                builder.addPathSegments("artists/$discogsId")

                val request = Request.Builder()
                    .url(builder.build())
                    .addHeader("Authorization", "Discogs key=$discogsKey, secret=$discogsSecret")
                    .build()

                val response = App.httpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    Log.e(TAG, "artist images error ${response.code}")
                    return null
                }

                val body = response.body
                // The body stream can be read only once, so it is read here in full into a string.
                val bodyStr = body?.charStream()?.readText()

                if (bodyStr != null) {
                    val root = JSONObject(bodyStr)
                    val images = root.optJSONArray("images")

                    if (images != null && images.length() > 0) {
                        val urls = ArrayList<String>()
                        for (i in 0 until images.length()) {
                            val obj = images.getJSONObject(i)
                            // An image without "uri" throws, and the catch below turns the whole
                            // call into null rather than a partial list.
                            urls.add(obj.getString("uri"))
                        }
                        return urls
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "artist images error", e)
            }

            return null
        }

        /**
         * Decrypts the base URL and the API key with httpKeySeed, adds key, format=json,
         * method=lastfmAlbumMethod and the album name under Base64-decoded parameter names, and
         * parses the reply with parseLastfmResults. Any failure gives null.
         */
        fun searchLastfmAlbums(albumName: String): ArrayList<AlbumSearchResult>? {
            try {
                var blob = CryptoUtils.decrypt(ArtworkUtils.httpKeySeed.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.discogsUrlCipher, 0))
                val baseUrl = String(blob)

                blob = CryptoUtils.decrypt(ArtworkUtils.httpKeySeed.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.discogsKeyCipher, 0))
                val apiKey = String(blob)

                val url = baseUrl.toHttpUrlOrNull()
                if (url == null) return null

                val builder = url.newBuilder()
                if (builder == null) return null

                // Flag 0 passed to Base64.decode is the default decoding mode.
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.keyParamName, 0)), apiKey)
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.formatParamName, 0)), "json")
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.methodParamName, 0)), ArtworkUtils.lastfmAlbumMethod)
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.albumParamName, 0)), albumName)

                val req = Request.Builder().url(builder.build()).build()
                val response = App.httpClient.newCall(req).execute()
                if (!response.isSuccessful) {
                    Log.e(TAG, "album search error ${response.code}")
                    return null
                }

                var body = response.body
                var str: String? = null
                if (body != null) {
                    str = body.charStream().readText()
                }

                if (str != null) {
                    return parseLastfmResults(str)
                }
            } catch (e: Exception) {
                Log.e(TAG, "album search error", e)
            }

            return null
        }

        @Throws(JSONException::class)
        fun parseLastfmResults(jsonString: String): ArrayList<AlbumSearchResult>? {
            val listObj = JSONObject(jsonString)
            var results = listObj.getJSONObject("results")
            if (results == null) {
                return null
            }

            val collected = ArrayList<AlbumSearchResult>()
            var matchObj = results.get("albummatches")

            if (matchObj is JSONObject) {
                var albumArray = matchObj.optJSONArray("album")

                if (albumArray == null) {
                    val singleObj = matchObj.optJSONObject("album")
                    if (singleObj != null) {
                        albumArray = JSONArray().put(singleObj)
                    }
                }

                if (albumArray != null) {
                    for (i in 0 until albumArray.length()) {
                        var albObj = albumArray.getJSONObject(i)
                        var title = albObj.getString("name")
                        var artistName = albObj.getString("artist")
                        var imagesArray = albObj.getJSONArray("image")
                        var largeUrl: String? = null

                        // Takes each image's "#text" in order and stops at the entry whose size is
                        // "large". If no entry is "large", the last entry's URL is kept.
                        for (j in 0 until imagesArray.length()) {
                            var imgObj = imagesArray.getJSONObject(j)
                            largeUrl = imgObj.getString("#text")

                            if ("large" == imgObj.getString("size")) {
                                break
                            }
                        }

                        // Albums with no image URL, or an empty one, are skipped.
                        if (largeUrl != null && !largeUrl.isEmpty()) {
                            val smallUrl: String = largeUrl
                            // The main URL replaces the path segment after "/u/" with "_":
                            // ".../u/174s/x.png" becomes ".../u/_/x.png", while the thumbnail
                            // keeps the original. If no '/' follows, substring(-1) throws, and the
                            // calling search returns null.
                            var rawIdx = largeUrl.indexOf("/u/")

                            if (rawIdx != -1) {
                                rawIdx += 3
                                val endIdx = largeUrl.indexOf("/", rawIdx)
                                val prefix = largeUrl.substring(0, rawIdx)
                                val suffix = largeUrl.substring(endIdx)
                                largeUrl = prefix + "_" + suffix
                            }

                            collected.add(AlbumSearchResult(title, artistName, largeUrl, smallUrl))
                        }
                    }
                }
            }

            return collected
        }

        /**
         * Uses the same base URL and key as searchLastfmAlbums. The method value comes from
         * decrypting lastfmKeyCipher, and the artist name is sent under the decoded
         * artistParamName.
         */
        fun searchArtistInfo(artistName: String): ArtistInfo? {
            try {
                var blob = CryptoUtils.decrypt(ArtworkUtils.httpKeySeed.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.discogsUrlCipher, 0))
                val baseUrl = String(blob)

                blob = CryptoUtils.decrypt(ArtworkUtils.httpKeySeed.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.discogsKeyCipher, 0))
                val apiKey = String(blob)

                blob = CryptoUtils.decrypt(ArtworkUtils.httpKeySeed.toByteArray(Charset.forName("UTF-8")), Base64.decode(ArtworkUtils.lastfmKeyCipher, 0))
                val method = String(blob)

                val url = baseUrl.toHttpUrlOrNull()
                if (url == null) return null

                val builder = url.newBuilder()
                if (builder == null) return null

                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.keyParamName, 0)), apiKey)
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.formatParamName, 0)), "json")
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.methodParamName, 0)), method)
                builder.addQueryParameter(String(Base64.decode(ArtworkUtils.artistParamName, 0)), artistName)

                val req = Request.Builder().url(builder.build()).build()
                val response = App.httpClient.newCall(req).execute()
                if (!response.isSuccessful) {
                    Log.e(TAG, "artist search error ${response.code}")
                    return null
                }

                var body = response.body
                var str: String? = null
                if (body != null) {
                    str = body.charStream().readText()
                }

                if (str != null) {
                    return parseArtistInfo(str)
                }
            } catch (e: Exception) {
                Log.e(TAG, "artist search error", e)
            }

            return null
        }

        @Throws(JSONException::class)
        fun parseArtistInfo(response: String): ArtistInfo {
            val root = JSONObject(response)
            val artistObj = root.optJSONObject("artist")
            if (artistObj == null) {
                return ArtistInfo()
            }

            var imageUrl: String? = null
            val images = artistObj.getJSONArray("image")
            // Stops at the first image whose size is "mega", ignoring case. Its URL is kept only
            // if it is non-empty and passes isBadTagPath; otherwise the image stays null, and
            // later entries are not tried.
            for (i in 0 until images.length()) {
                val imgObj = images.getJSONObject(i)
                if ("mega".equals(imgObj.getString("size"), ignoreCase = true)) {
                    val str = imgObj.getString("#text")
                    if (!TextUtils.isEmpty(str) && !isBadTagPath(str)) {
                        imageUrl = str
                    }
                    break
                }
            }

            var summary: String? = null
            val bio = artistObj.getJSONObject("bio")
            var rawBio = bio.getString("summary")
            if (!TextUtils.isEmpty(rawBio)) {
                // Html.fromHtml strips the markup, and trim removes every leading and trailing
                // character at or below a space.
                var text = Html.fromHtml(rawBio).toString().trim { it <= ' ' }

                if (!TextUtils.isEmpty(text)) {
                    // Each decoded phrase cuts the text at its first occurrence, so everything
                    // from the earliest matching phrase onward is dropped, along with the trailing
                    // whitespace.
                    val junkPhrases = arrayOf("UmVhZCBtb3JlIGFib3V0", "IG9uIExhc3QuZm0", "aHR0cDovL3d3dy5teXNwYWNlLg", "d3d3Lm15c3BhY2Uu", "UmVhZCBtb3Jl")
                    for (encoded in junkPhrases) {
                        val cutoff = Base64.decode(encoded, 0)
                        val cutoffIdx = text.indexOf(String(cutoff))
                        if (cutoffIdx != -1) {
                            text = text.substring(0, cutoffIdx).trim { it <= ' ' }
                        }
                    }

                    val lastfmPhrase = Base64.decode("IG9uIExhc3QuZm0", 0)
                    val lastfmIdx = text.indexOf(String(lastfmPhrase))
                    if (lastfmIdx != -1) {
                        var cleaned = text.substring(0, lastfmIdx).trim { it <= ' ' }
                        var dotIdx = cleaned.lastIndexOf(" ")
                        if (dotIdx != -1) {
                            cleaned = cleaned.substring(0, dotIdx).trim { it <= ' ' }
                        }
                        summary = cleaned
                    } else {
                        summary = text
                    }
                }
            }

            // Either field may be null independently.
            return ArtistInfo(imageUrl, summary)
        }

        @Throws(IOException::class)
        fun loadArtworkBytes(context: Context, url: String): ByteArray? {
            val uri = Uri.parse(url)
            val uriScheme = uri.getScheme()

            if (uriScheme != null) {
                when (uriScheme) {
                    "file" -> {
                        val artworkFile = File(uri.path!!)
                        return artworkFile.readBytes()
                    }
                    "http", "https" -> {
                        val request = Request.Builder().url(url).build()
                        val response = App.httpClient.newCall(request).execute()
                        if (!response.isSuccessful) {
                            return null
                        }
                        return response.body?.bytes()
                    }
                }
            }

            val inStream = context.getContentResolver().openInputStream(Uri.parse(url))
            if (inStream != null) {
                // use closes the stream once it has been read, even if reading throws.
                return inStream.use { it.readBytes() }
            }

            return null
        }

        @Throws(IOException::class)
        fun cacheArtworkFromUrl(context: Context, imageUrl: String, filename: String): Long? {
            val artworkBytes = loadArtworkBytes(context, imageUrl)
            if (artworkBytes == null) return null

            // If the digest is null, the lookup is skipped and the artwork is saved with a null
            // signature.
            val signature = CryptoUtils.digestHex(artworkBytes)

            var artworkId: Long? = null
            if (signature != null) {
                artworkId = MediaDatabase.get(context).artworkDao().getIdBySignature(signature)
            }

            if (artworkId != null) return artworkId

            val artworkFile = getArtworkFile(context, filename)
            val result = saveArtworkFile(context, artworkBytes, artworkFile)
            if (!result.success) return null

            return upsertArtworkRecord(context, artworkFile.path, result.vibrantColor, signature = signature)
        }

        /**
         * The "artwork" subfolder of FileUtils.getPreferredFilesDir; getArtworkFile adds a
         * first-character subfolder beneath it.
         */
        fun getArtworkDirectory(context: Context): String {
            return File(FileUtils.getPreferredFilesDir(context), "artwork").path
        }

        @Throws(FileNotFoundException::class)
        fun retrieveEmbeddedPicture(context: Context, uri: Uri, headers: Map<String, String>?, timeUs: Long? = null): ByteArray? {
            var embeddedPicture: ByteArray? = null
            val retriever = DTMediaMetadataRetriever()

            try {
                retriever.setDataSource(context, uri, headers)
                embeddedPicture = retriever.getEmbeddedPicture()
                if (embeddedPicture == null && timeUs != null) {
                    embeddedPicture = retriever.getFrameAtTime(timeUs)
                }
            } finally {
                retriever.release()
            }

            return embeddedPicture
        }

        /**
         * A one-shot handoff with saveEmbeddedPicture: the "<signature>_ep" file is deleted right
         * after it is read, so a second call returns null.
         */
        fun readEmbeddedPicture(context: Context, signature: String): ByteArray? {
            val fileName = signature + "_ep"
            val artworkFile = getArtworkFile(context, fileName)
            if (!artworkFile.exists()) return null

            var embeddedPicture = FileUtils.readFileBytes(artworkFile)
            FileUtils.deleteFile(artworkFile)
            return embeddedPicture
        }

        /**
         * Any earlier file for the signature is deleted before writing. A failed write is only
         * logged, so a later readEmbeddedPicture returns null.
         */
        fun saveEmbeddedPicture(context: Context, signature: String, ep: ByteArray) {
            val fileName = signature + "_ep"
            var artworkFile = getArtworkFile(context, fileName)
            val parent = artworkFile.parentFile
            parent?.mkdirs()

            FileUtils.deleteFile(artworkFile)

            if (!FileUtils.writeBytesToFile(ep, artworkFile)) {
                Log.e(TAG, "error saving embeddedPicture for signature=$signature")
            }
        }

        /**
         * The digest is computed once, and the data counts as placeholder artwork only when its
         * byte length and its digest both equal the entries at the same index.
         */
        fun isPlaceholderArtwork(data: ByteArray): Boolean {
            val sig = CryptoUtils.digestHex(data)
            for (i in ArtworkUtils.knownSizes.indices) {
                if (ArtworkUtils.knownSizes[i] == data.size && ArtworkUtils.knownHashes[i] == sig) {
                    return true
                }
            }
            return false
        }

        /**
         * Keeps results whose title is equal, equal after stripTitleSuffix, or within edit
         * distance 3, and whose artist is equal, within distance 2, or "Various Artists". Exact
         * title matches go to the front, so several exact matches end up in reverse order. For
         * example, "Blue (Deluxe)" accepts a result titled "Blue" through the stripped comparison.
         */
        fun filterAlbumResults(albumResults: ArrayList<AlbumSearchResult>, albumTitle: String, albumArtist: String): ArrayList<AlbumSearchResult> {
            val filtered = ArrayList<AlbumSearchResult>()
            val albumStart = stripTitleSuffix(albumTitle)

            for (result in albumResults) {
                val nameMatch = albumTitle.equals(result.title, ignoreCase = true)
                val startMatch = albumStart.equals(stripTitleSuffix(result.title), ignoreCase = true)
                val nameNear = StringUtils.levenshteinDistance(albumTitle, result.title) <= 3
                val artistMatch = albumArtist.equals(result.artist, ignoreCase = true)
                val artistNear = StringUtils.levenshteinDistance(albumArtist, result.artist) <= 2
                val artistVA = "Various Artists".equals(result.artist, ignoreCase = true)

                if ((nameMatch || startMatch || nameNear) && (artistMatch || artistNear || artistVA)) {
                    if (nameMatch) {
                        filtered.add(0, result)
                    } else {
                        filtered.add(result)
                    }
                }
            }

            // Only if nothing matched: keep results whose title and artist contain the wanted
            // title and artist, ignoring case, in their original order.
            if (filtered.size == 0) {
                for (result in albumResults) {
                    if (result.title.lowercase(Locale.ROOT).indexOf(albumTitle.lowercase(Locale.ROOT)) == -1) continue
                    if (result.artist.lowercase(Locale.ROOT).indexOf(albumArtist.lowercase(Locale.ROOT)) == -1) continue
                    filtered.add(result)
                }
            }

            return filtered
        }

        /**
         * Cuts at the first occurrence of each separator in turn. "Blue: Live - Part 2 (Deluxe)"
         * becomes "Blue: Live - Part 2", then "Blue: Live", then "Blue".
         */
        fun stripTitleSuffix(title: String): String {
            val separators = arrayOf(" (", " - ", ": ")
            var cleaned = title

            for (sep in separators) {
                val splitIdx = cleaned.indexOf(sep)
                if (splitIdx != -1) {
                    cleaned = cleaned.substring(0, splitIdx)
                }
            }

            return cleaned.trim { it <= ' ' }
        }

        /**
         * Returns the first result with an exact title and an acceptable artist. Failing that, it
         * returns the first near match, meaning an equal stripped title or edit distance 3 or
         * less. strippedAlbumTitle is compared against stripTitleSuffix of each result's title.
         * Unlike filterAlbumResults, "Various Artists" is not accepted here.
         */
        fun findBestAlbumMatch(albumResults: ArrayList<AlbumSearchResult>, albumTitle: String, strippedAlbumTitle: String, albumArtist: String): AlbumSearchResult? {
            var fallback: AlbumSearchResult? = null

            for (result in albumResults) {
                val isExact = albumTitle.equals(result.title, ignoreCase = true)
                val isClose = strippedAlbumTitle.equals(stripTitleSuffix(result.title), ignoreCase = true)
                val nameNear = StringUtils.levenshteinDistance(albumTitle, result.title) <= 3
                val artistOk = albumArtist.equals(result.artist, ignoreCase = true) ||
                               StringUtils.levenshteinDistance(albumArtist, result.artist) <= 2

                if (!isExact && !isClose && !nameNear) continue
                if (!artistOk) continue
                // Once a fallback is held, only exact title matches can replace it.
                if (fallback != null && !isExact) continue

                if (isExact) return result
                fallback = result
            }

            return fallback
        }

        /**
         * Searches "database/search?q=<name>&type=artist" with the key and secret header and
         * returns the id of the first entry that matches. An entry matches if its title is within
         * edit distance 3, if it equals the name without a leading "The " (ignoring case), or if,
         * for an "A & B" name, it contains both parts. Returns null otherwise.
         */
        fun findArtistId(context: Context, artistName: String): String? {
            try {
                var decrypted = CryptoUtils.decrypt(utilsClassName.toByteArray(Charset.forName("UTF-8")), Base64.decode(secretCipherW, 0))
                val baseUrl = String(decrypted)

                decrypted = CryptoUtils.decrypt(utilsClassName.toByteArray(Charset.forName("UTF-8")), Base64.decode(secretCipherX, 0))
                val apiKey = String(decrypted)

                decrypted = CryptoUtils.decrypt(utilsClassName.toByteArray(Charset.forName("UTF-8")), Base64.decode(secretCipherY, 0))
                val apiSecret = String(decrypted)

                val baseUrlObj = baseUrl.toHttpUrlOrNull()
                if (baseUrlObj == null) return null

                val builder = baseUrlObj.newBuilder()
                if (builder == null) return null

                builder.addQueryParameter("q", artistName)
                builder.addQueryParameter("type", "artist")
                // Path segments and query parameters are held separately by the builder, so adding
                // the path after the query does not change the URL's layout.
                builder.addPathSegments("database/search")

                val req = Request.Builder().url(builder.build())
                    .addHeader("Authorization", "Discogs key=$apiKey, secret=$apiSecret")
                    .build()

                val response = App.httpClient.newCall(req).execute()
                if (!response.isSuccessful) {
                    Log.e(TAG, "artist id error ${response.code}")
                    return null
                }

                var body = response.body
                var str: String? = null
                if (body != null) {
                    str = body.charStream().readText()
                }

                if (str != null) {
                    val root = JSONObject(str)
                    val results = root.getJSONArray("results")

                    for (i in 0 until results.length()) {
                        val entry = results.getJSONObject(i)
                        val entryTitle = entry.getString("title")
                        val distance = StringUtils.levenshteinDistance(artistName, entryTitle)

                        if (distance <= 3) return entry.getString("id")

                        // compare without leading "The"
                        if (artistName.lowercase(Locale.ROOT).startsWith("the ")) {
                            val withoutThe = artistName.substring(4)
                            if (entryTitle.equals(withoutThe, ignoreCase = true)) {
                                return entry.getString("id")
                            }
                        }

                        // compare both sides of an ampersand
                        if (artistName.indexOf(" & ") != -1) {
                            // Splits on '&' and drops trailing empty parts. A name with two
                            // ampersands gives three parts, and that entry is skipped.
                            val parts = artistName.split("&".toRegex()).dropLastWhile { it.length == 0 }.toTypedArray()
                            if (parts.size != 2) continue

                            var leftTrimmed = parts[0].trim { it.code <= 32 }
                            // Both containment checks are case-sensitive, unlike the other
                            // comparisons here.
                            if (entryTitle.indexOf(leftTrimmed) == -1) continue

                            leftTrimmed = parts[1].trim { it.code <= 32 }
                            if (entryTitle.indexOf(leftTrimmed) == -1) continue

                            return entry.getString("id")
                        }
                    }

                    return null
                }
            } catch (e: Exception) {
                Log.e(TAG, "artist id error", e)
            }

            return null
        }

        /**
         * Prefixing the parts keeps album, artist and collection keys apart. For example,
         * getAlbumKey("X", "Y") hashes "album|x|y".
         */
        fun getAlbumKey(artist: String, album: String): String? {
            return buildCacheKey("ALBUM", artist, album)
        }

        fun getArtistKey(artist: String): String? {
            return buildCacheKey("ARTIST", artist)
        }

        fun getCollectionKey(id: Long): String? {
            return buildCacheKey("COLLECTION", id.toString())
        }

        // build a cache key from pipe-separated lowercase parts, hashed via CryptoUtils
        fun buildCacheKey(vararg parts: String): String? {
            val sb = StringBuilder()
            for (i in parts.indices) {
                if (i > 0) {
                    sb.append("|")
                }
                sb.append(parts[i].lowercase(Locale.ROOT))
            }

            try {
                val raw = sb.toString()
                return CryptoUtils.digestHex(raw.toByteArray(Charset.forName("UTF-8")))
            } catch (e: Exception) {
                Log.e(TAG, "encoding error", e)
            }
            return null
        }

        /**
         * success is the result of the last thumbnail write. vibrantColor holds the palette colour,
         * defaulting to 0.
         */
        class ArtworkSaveResult {
            var success: Boolean = false
            var vibrantColor: Int = 0
        }

        /**
         * artworkUrl is the larger image URL and artworkThumbnailUrl the smaller one. For example,
         * parseItunesResults fills them with the 1200x1200 and 500x500 variants.
         */
        data class AlbumSearchResult(
                val title: String,
                val artist: String,
                val artworkUrl: String,
                val artworkThumbnailUrl: String
        )

        data class ArtistInfo(
                val imageUrl: String? = null,
                val biography: String? = null
        )

        data class TrackInfo(
                var id: String,
                var name: String,
                var artistName: String,
                var artistId: String
        )
    }
}
