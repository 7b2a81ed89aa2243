/*
 * Wraps a radio directory web service for a media player: browsing and searching stations, turning
 * a station into playable metadata and a stream URI, and keeping a set of favorite station IDs.
 * createApi builds Retrofit calls whose JSON Jackson decodes into Result subclasses holding
 * BrowseItem or DescribeItem entries, and browse and search flatten grouped entries into one list
 * with header rows. Favorites are a string set in preferences under "RadioFavorites", written by
 * RadioMediaDomain.setRating and CloudListener and read by browse, getRating and hasFavorites.
 * Premium users with a signed-in Firebase user also have each heart mirrored to a Firestore
 * collection. RadioPlayQueue asks RadioMediaDomain for a RadioMediaItem on demand, and that item's
 * fetchRemoteUri follows playlist files to the final stream URL, blocking the calling thread as
 * every network call here does.
 */
package com.valreVel.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.util.Log
import android.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valreVel.androidPlayer.R
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.MediaDomain
import com.valreVel.cloudPlayer.MediaItem
import com.valreVel.cloudPlayer.PlayQueue
import com.valreVel.cloudPlayer.PremiumUtils
import com.valreVel.cloudPlayer.SettingsUtils
import com.valreVel.util.Base64
import com.valreVel.util.CryptoUtils
import com.valreVel.util.PrefUtils
import com.valreVel.util.SystemUtils
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object RadioTimeHelper {
    /**
     * Decoded once, when the object is first initialized, and used whenever the system property
     * below is not set.
     */
    private val hiddenBaseUrl: String = Base64.decodeToString("aHR0cHM6Ly9vcG1sLnJhZGlvdGltZS5jb20=")

    // The system property "radio.directory.url" points the helper at another directory server,
    // e.g. a stand-in on this machine.
    private val baseUrl: String
        get() = System.getProperty("radio.directory.url") ?: hiddenBaseUrl
    /**
     * Decoded once at initialization and sent as the partnerId query value on describe, browse and
     * search calls; it is also embedded in every tune URL built by RadioMediaItem.
     */
    private val partnerId: String = Base64.decodeToString("V09WMUlqMk4=")

    /**
     * Returns one directory level. A null url means the root menu for the default locale, the
     * literal "RadioFavorites" means the stored favorites looked up one by one, and any other
     * value is fetched as a directory URL. Throws IOException on an HTTP error, a missing body or
     * a head status outside 200..299, except in the favorites branch, which skips failed lookups
     * and returns early.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun browse(context: Context, url: String?): List<BrowseItem> {
        // Assigned only in the root and URL branches; the favorites branch returns before the
        // shared execution below.
        val call: Call<BrowseResult?>

        if (url == null) {
            val api: RadioTime = createApi()
            // Locale.toString gives a form such as "en_US"; latlon is passed as null, so Retrofit
            // leaves that query parameter out.
            val lang: String = Locale.getDefault().toString()

            call = api.browse(partnerId, lang, null)
        } else if ("RadioFavorites" == url) {
            val favorites: MutableList<BrowseItem> = ArrayList()
            val stationIds: MutableSet<String?>? = getFavorites(context)
            if (!stationIds.isNullOrEmpty()) {
                val api: RadioTime = createApi()

                // One describe request per stored ID, made one after another, so a set of n
                // favorites costs n round trips.
                for (stationId in stationIds) {
                    val response: Response<DescribeResult?> = api.describe(partnerId, stationId).execute()

                    // A station whose lookup fails is dropped instead of failing the whole
                    // favorites list.
                    if (!response.isSuccessful) {
                        continue
                    }

                    val result: DescribeResult? = response.body()
                    if (result == null) {
                        continue
                    }

                    for (item: DescribeItem in result.body) {
                        favorites.add(BrowseItem(item))
                    }
                }
                // Sorts by display text; an entry without text compares equal to everything, so it
                // keeps its place relative to its neighbours under the stable sort.
                favorites.sortWith(Comparator { o1, o2 -> compareByText(o1, o2) })
            }
            return favorites
        } else {
            // URLs on the plain http form of the base URL are sent to the base URL itself
            val baseHttp: String = baseUrl.replace("https", "http")
            // The http form comes from replacing "https" with "http" in baseUrl; when the incoming
            // URL starts with it, that prefix is swapped for baseUrl and the path and query after
            // it are kept.
            val url: String = if (url.startsWith(baseHttp)) {
                url.substring(baseHttp.length).let { "$baseUrl$it" }
            } else {
                url
            }

            // Adds "&render=json" unless a render parameter is already there, so the response is
            // JSON the Jackson converter can read; the "&" form expects the URL to already carry a
            // query string.
            call = createApi().fetchUrl(
                if (!url.contains("&render="))
                    "$url&render=json"
                else
                    url
            )
        }

        val response: Response<BrowseResult?> = call.execute()

        if (!response.isSuccessful) {
            throw IOException("HTTP error ${response.code()}")
        }

        val result: BrowseResult? = response.body()

        if (result == null) {
            throw IOException("null body")
        }

        // The HTTP response can succeed while the body's head reports its own status; for example
        // head status 404 with fault "x" raises "HTTP error 404 (x)", and with an empty fault just
        // "HTTP error 404".
        if (200 > result.head.status || result.head.status >= 300) {
            var error: String = "HTTP error ${result.head.status}"
            val fault: String? = result.head.fault
            if (fault != null && fault.isNotEmpty()) {
                error += " (${result.head.fault})"
            }
            throw IOException(error)
        }

        val items: MutableList<BrowseItem> = ArrayList()

        // add favorites menu item if they exist
        if (url == null) {
            val stationIds = getFavorites(context)
            if (!stationIds.isNullOrEmpty()) {
                val item: BrowseItem = BrowseItem()
                item.text = context.getString(R.string.favorites)
                item.url = "RadioFavorites"
                items.add(item)
            }
        }

        // Remove the "Podcasts" top level entry
        for (item: BrowseItem in result.body) {
            // The "podcast" key is filtered only at the root level, while the link check below
            // runs at every level, lowercasing the text in the default locale.
            if (url == null && "podcast".equals(item.key, ignoreCase = true)) {
                continue
            }
            val text: String? = item.text
            if ("link" == item.type && text != null && (Locale.getDefault())
                .let {
                    text.lowercase(it).contains("podcasts")
                }
            ) {
                continue
            }

            // A group is flattened into a header BrowseItem carrying the group's text followed by
            // its children in order; children of children are added as they are, without further
            // flattening.
            if (item.children != null) {
                items.add(BrowseItem(item.text))
                items.addAll(item.children!!)
            } else {
                items.add(item)
            }
        }
        return items
    }

    /**
     * Used only for sorting favorites; returns 0 whenever either side or its text is null.
     */
    private fun compareByText(o1: BrowseItem?, o2: BrowseItem?): Int {
        val t1: String? = o1?.text
        val t2: String? = o2?.text
        return if (t1 != null && t2 != null) t1.compareTo(t2) else 0
    }

    @JvmStatic
    fun getFavorites(context: Context): MutableSet<String?>? {
        return PrefUtils.getStringSet(context, "RadioFavorites", null)
    }

    @JvmStatic
    fun hasFavorites(context: Context): Boolean {
        return getFavorites(context) != null
    }

    /**
     * Runs a station search and flattens grouped results into header rows and their children, the
     * same way browse does; throws IOException on an HTTP error or a missing body.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun search(
        context: Context,
        query: String?
    ): List<BrowseItem?> {
        val api: RadioTime = createApi()
        // The serial is the per-install ID created on first use by getFavoritesUid.
        val serial: String = getFavoritesUid(context)
        val response: Response<BrowseResult?> = api.search(partnerId, serial, query).execute()
        if (!response.isSuccessful) {
            throw IOException("HTTP error ${response.code()}")
        }
        val result: BrowseResult = response.body() ?: throw IOException("null body")
        val items: MutableList<BrowseItem?> = ArrayList()
        for (item: BrowseItem in result.body) {
            if (item.children != null) {
                items.add(BrowseItem(item.text))
                items.addAll(item.children!!)
            } else {
                items.add(item)
            }
        }
        return items
    }

    @JvmStatic
    fun saveFavorites(context: Context, favorites: MutableSet<String?>?) {
        PrefUtils.putStringSet(context, "RadioFavorites", favorites)
    }

    /**
     * Gets information for a station.
     */
    @Throws(IOException::class)
    private fun describeStation(stationId: String): DescribeItem? {
        val response: Response<DescribeResult?> = createApi().describe(partnerId, stationId).execute()
        if (!response.isSuccessful) {
            throw IOException("HTTP error ${response.code()}")
        }

        val result: DescribeResult? = response.body()
        if (result == null) {
            throw IOException("null body")
        }

        return result.body.firstOrNull()
    }

    /**
     * Builds a new mapper and Retrofit instance on each call, so baseUrl and the system property
     * behind it are read again every time. NullIsSameAsDefault makes a JSON null fall back to the
     * Kotlin constructor default, e.g. a null "slogan" becomes the declared null default.
     */
    private fun createApi(): RadioTime {
        val mapper = ObjectMapper()
            .registerModule(KotlinModule.Builder().enable(KotlinFeature.NullIsSameAsDefault).build())

        val retrofit: Retrofit = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(JacksonConverterFactory.create(mapper))
            .build()

        return retrofit.create(RadioTime::class.java)
    }

    /**
     * Picks the first available source: the stored ID, then the user's email, then the device ID,
     * hashing either of those to hex; only when both are null is a random UUID used, unhashed. The
     * result is stored, so later calls return it unchanged even if the email changes.
     */
    private fun getFavoritesUid(context: Context): String {
        var uid: String? = PrefUtils.getString(context, "RadioFavoritesUID", null)
        if (uid != null) {
            return uid
        }
        uid = SettingsUtils.getUserEmail(context)
        if (uid == null) {
            uid = SystemUtils.getDeviceId(context)
        }
        if (uid != null) {
            uid = CryptoUtils.digestStringHex(uid)
        }
        if (uid == null) {
            uid = UUID.randomUUID().toString()
        }
        PrefUtils.putString(context, "RadioFavoritesUID", uid)
        return uid
    }

    /**
     * Firestore snapshot listener that merges the remote stations collection into the local
     * favorites set. IDs of removed documents are dropped and the IDs of all documents in the
     * snapshot are added, so local IDs that were never in the remote collection stay. On error it
     * logs and leaves the local set untouched; with a null snapshot it saves the current set, or
     * an empty one if none existed.
     */
    class CloudListener(private val mContext: Context) : EventListener<QuerySnapshot> {
        override fun onEvent(documentSnapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
            if (e != null) {
                Log.e("RadioTimeHelper", "stations onEvent error", e)
                return
            }

            val favorites: MutableSet<String?> = getFavorites(mContext) ?: HashSet()

            if (null != documentSnapshots) {
                // iterate over document changes

                for (change: DocumentChange in documentSnapshots.documentChanges) {
                    if (DocumentChange.Type.REMOVED == change.type) {
                        val station: String = change.document.id
                        favorites.remove(station)
                    }
                }

                // add all station IDs of the results

                for (document in documentSnapshots.documents) {
                    favorites.add(document.id)
                }
            }
            saveFavorites(mContext, favorites)
        }
    }

    /**
     * Only the station ID is serialized. The domain and media item are rebuilt lazily after
     * deserialization, and the current and the next item are the same station every time.
     */
    class RadioPlayQueue(stationId: String) : PlayQueue() {
        /**
         * The only state written by writeObject; the two cached fields below are not serialized.
         */
        private var mStationId: String = stationId

        private var mMediaItem: MediaItem? = null

        private var mMediaDomain: MediaDomain? = null

        /**
         * Created on first use with the queue's context, so it also works on a queue restored by
         * readObject, where only the station ID was read back.
         */
        fun getMediaDomain(): MediaDomain? {
            if (null == mMediaDomain) {
                mMediaDomain = RadioMediaDomain(mContext)
            }
            return mMediaDomain
        }

        /**
         * Caches the first non-null result; when the lookup returns null, the next call tries
         * again. The first call makes a blocking describe request.
         */
        fun resolveMediaItem(): MediaItem? {
            if (null == mMediaItem) {
                val domain = getMediaDomain()
                // getMediaDomain assigns the field before returning it, so the non-null assertion
                // holds.
                mMediaItem = domain!!.getMediaItem(mStationId)
            }
            return mMediaItem
        }

        @Throws(IOException::class, ClassNotFoundException::class)
        private fun readObject(input: ObjectInputStream) {
            val obj = input.readObject()
            mStationId = obj as String
        }

        @Throws(IOException::class)
        private fun writeObject(out: ObjectOutputStream) {
            out.writeObject(mStationId)
        }

        override fun getCurrentItem(): MediaItem? {
            return resolveMediaItem()
        }

        override fun getNextItem(): MediaItem? {
            return resolveMediaItem()
        }

        companion object {
            /**
             * Changing this value makes queues serialized under the current value unreadable.
             */
            private const val serialVersionUID = 0L
        }
    }

    class RadioMediaDomain(context: Context) : MediaDomain(context) {
        /**
         * itemId must be a String station ID. Any failure, including a failed cast or a network
         * error, is logged and turned into null. The item carries the current heart rating and is
         * attached to this domain under the same ID.
         */
        override fun getMediaItem(itemId: Any): MediaItem? {
            try {
                // lookup item
                val item: DescribeItem? = describeStation(itemId as String)
                if (item == null) {
                    return null
                }
                val mediaItem: MediaItem = RadioMediaItem(item, getRating(itemId))
                mediaItem.attachDomain(itemId, this)
                return mediaItem
            } catch (e: Exception) {
                Log.e("RadioTimeHelper", "getItem error", e)
                return null
            }
        }

        /**
         * Accepts only heart ratings and returns false for any other style without touching state.
         * It updates and saves the local set, broadcasts the change, then for a premium user who
         * is signed in writes or deletes the station's Firestore document. It returns true once
         * the local save is done, whatever the later cloud result.
         */
        override fun setRating(itemId: Any, rating: RatingCompat): Boolean {
            if (rating.ratingStyle != RatingCompat.RATING_HEART) {
                return false
            }

            // handle favorite locally
            val stationIds: MutableSet<String?>? = getFavorites(context) ?: HashSet()

            if (rating.hasHeart()) {
                stationIds!!.add(itemId as String)
            } else {
                stationIds!!.remove(itemId as String)
            }

            saveFavorites(context, stationIds)

            // broadcast change so other instances (ie. activities) can update state
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("com.valreVel.action.RADIO_FAVORITES_CHANGED"))

            // save in cloud
            if (PremiumUtils.isPremium(context)) {
                val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser

                if (null != user) {
                    val db = FirebaseFirestore.getInstance()
                    // The path is users/{uid}/stations; each document ID is a station ID, which is
                    // what CloudListener reads back.
                    val stations = db.collection("users").document(user.uid).collection("stations")

                    val data = HashMap<String, Any>()
                    // The document holds only this flag, because the ID alone marks a station as a
                    // favorite.
                    data["favorite"] = true

                    if (rating.hasHeart()) {
                        stations.document(itemId as String)
                            .set(data)
                            .addOnCompleteListener {
                                task -> onFavoriteSaved(task)
                            }
                    } else {
                        stations.document(itemId as String)
                            .delete()
                            .addOnCompleteListener {
                                task -> onFavoriteRemoved(task)
                            }
                    }
                }
            }
            return true
        }

        /**
         * Heart is set when the ID is in the stored set; when no set exists the rating has no
         * heart.
         */
        fun getRating(itemId: Any?): RatingCompat {
            val stationIds = getFavorites(context)
            return RatingCompat.newHeartRating(stationIds?.contains(itemId) ?: false)
        }

        companion object {
            /**
             * Completion handler for the Firestore write; it only logs, and no retry or local
             * rollback follows a failure.
             */
            private fun onFavoriteSaved(task: Task<Void?>) {
                if (task.isSuccessful) {
                    Log.d(
                        "RadioTimeHelper", "radio favorite saved"
                    )
                } else {
                    Log.e(
                        "RadioTimeHelper", "error saving radio favorite", task.exception
                    )
                }
            }

            /**
             * Completion handler for the Firestore delete; like onFavoriteSaved it only logs.
             */
            private fun onFavoriteRemoved(task: Task<Void?>) {
                if (task.isSuccessful) {
                    Log.d(
                        "RadioTimeHelper", "radio favorite removed"
                    )
                } else {
                    Log.e(
                        "RadioTimeHelper", "error removing radio favorite", task.exception
                    )
                }
            }
        }
    }

    /**
     * Builds the media metadata from a DescribeItem and points uri at the service's tune endpoint
     * for that station. The url property holds the item's own URL from the describe data, kept
     * apart from the stream address that fetchRemoteUri resolves.
     */
    class RadioMediaItem(item: DescribeItem, rating: RatingCompat?) : MediaItem() {
        var url: Uri? = null
            private set

        init {
            val metadata = MediaMetadataCompat.Builder()
            // For example guide ID "s123" gives media ID "RadioTime:s123".
            val mediaId = String.format("RadioTime:%s", item.guideId)
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())

            val subTitle = item.getSubTitle()
            if (subTitle != null && subTitle.isNotEmpty()) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subTitle)
            }
            // The same logo URL serves as both the art URI and the display icon URI.
            if (item.logo != null && item.logo.isNotEmpty()) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.logo).putString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                    item.logo
                )
            }

            if (rating != null) {
                metadata.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating)
            }

            this.metadata = metadata.build()

            // For guide ID "s123" this is baseUrl followed by
            // "/Tune.ashx?id=s123&formats=aac,mp3,wma&filter=s&partnerId=" and the decoded partner
            // ID.
            val url = String.format(
                "%s/Tune.ashx?id=%s&formats=%s&filter=s&partnerId=%s",
                baseUrl,
                item.guideId,
                "aac,mp3,wma",
                partnerId
            )

            // A hex digest of "W|" plus the tune URL, so a given station and base URL give the
            // same displayName every time.
            displayName = CryptoUtils.digestStringHex("W|$url")
            uri = Uri.parse(url)

            if (item.url != null && item.url.isNotEmpty()) {
                this.url = Uri.parse(item.url)
            }
        }

        /**
         * Returning null means there is no local copy, so the remote URI is resolved instead.
         */
        override fun getLocalUri(): Pair<Uri?, Any?>? {
            return null
        }

        /**
         * Requests the tune URL, requires an audio/x-mpegurl reply and takes its first line as the
         * candidate stream URL, then resolves any playlist files below. Throws IOException on an
         * HTTP error, a missing body or content type, an unexpected type, or a "#STATUS:" line.
         * Blocks the calling thread.
         */
        override fun fetchRemoteUri(): Pair<Uri?, Any?>? {
            val httpClient: OkHttpClient = App.getHttpClient()
            val request: Request = Request.Builder()
                .url(uri.toString())
                .build()

            val response: okhttp3.Response = httpClient.newCall(request).execute()

            if (!response.isSuccessful) {
                throw IOException("HTTP error ${response.code}")
            }

            val body: ResponseBody? = response.body

            if (body == null) {
                throw IOException("null body")
            }

            val contentType: MediaType? = body.contentType()

            if (contentType == null) {
                throw IOException("null contentType")
            }

            if ("audio" != contentType.type || "x-mpegurl" != contentType.subtype) {
                throw IOException("unexpected contentType: $contentType")
            }

            // Only the first line is kept; later lines of the reply are ignored.
            var bodyString: String = body.string().split("\n").first()

            // follow up to three playlist (pls, m3u) indirections; an asx playlist ends the search
            for (i in 0..2) {
                if (bodyString.endsWith(".pls") || bodyString.contains(".pls?") ||
                    bodyString.endsWith(".m3u") || bodyString.contains(".m3u?") ||
                    bodyString.endsWith(".asx") || bodyString.contains(".asx?")) {
                    val req: Request = Request.Builder().url(bodyString).build()
                    val resp: okhttp3.Response = httpClient.newCall(req).execute()

                    if (!resp.isSuccessful) {
                        throw IOException("HTTP error ${resp.code}")
                    }

                    val bd = resp.body

                    if (bd == null) {
                        throw IOException("null body")
                    }

                    // For pls and m3u the first line containing "http" anywhere wins, cut from
                    // that point and trimmed; e.g. a pls line "File1=http..." yields the text from
                    // "http" on. If no line has "http", bodyString stays the same and the next
                    // pass fetches the same playlist again.
                    if (bodyString.endsWith(".pls") || bodyString.contains(".pls?") ||
                        bodyString.endsWith(".m3u") || bodyString.contains(".m3u?"))
                    {
                        for (line in bd.string().split("\n")) {
                            val i2: Int = line.indexOf("http")
                            if (i2 != -1) {
                                bodyString = (if (i2 > 0) line.substring(i2) else line).trim()
                                break
                            }
                        }
                    } else {
                        // use Jackson for asx since xml
                        try {
                            // Case-insensitive matching lets both <ref href> and <REF HREF> bind
                            // to the classes below.
                            val xmlMapper: XmlMapper = XmlMapper.builder()
                                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                                .build()

                            val asx: Asx = xmlMapper.registerKotlinModule().readValue(bd.string(), Asx::class.java)
                            // The entry can sit at the top level or inside a repeat element; the
                            // first https ref is preferred, otherwise the first ref. Any parse
                            // failure is logged and leaves bodyString as the playlist URL.
                            val entry: Entry? = asx.entry ?: asx.repeat?.entry
                            if (entry == null || entry.refs.isEmpty()) {
                                Log.e("RadioTimeHelper", "failed to find entry in asx")
                                break
                            }
                            val ref: Ref? = entry.refs.firstOrNull { it.href.startsWith("https://") }
                            bodyString = ref?.href ?: entry.refs.first().href
                            break
                        } catch (e: Exception) {
                            Log.e("RadioTimeHelper", "error parsing asx", e)
                            break
                        } catch (e: Error) {
                            Log.e("RadioTimeHelper", "error parsing asx", e)
                            break
                        }
                    }
                } else {
                    break
                }
            }

            // a status line in place of a URL reports an error code
            if (bodyString.startsWith("#STATUS:")) {
                // For example "#STATUS: 404" becomes "HTTP error 404", taking the text after the
                // last colon.
                throw IOException("HTTP error ${bodyString.split(":").last().trim()}")
            }

            // The second element of the pair is always null here.
            return Pair(Uri.parse(bodyString), null)
        }
    }

    /**
     * One ref element of an asx playlist; href is read from an attribute, not a child element.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Ref(
        @JacksonXmlProperty(isAttribute = true)
        val href: String
    )

    /**
     * Repeated ref elements sit directly inside entry without a wrapper; when none are present the
     * list defaults to empty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Entry(
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "ref")
        val refs: List<Ref> = emptyList()
    )

    /**
     * A repeat element wraps a single required entry.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Repeat(
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "entry")
        val entry: Entry
    )

    /**
     * Root of an asx document; entry and repeat are both optional, and fetchRemoteUri reads entry
     * first, then repeat.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Asx(
        @JacksonXmlElementWrapper(useWrapping = false)
        val entry: Entry? = null,

        @JacksonXmlElementWrapper(useWrapping = false)
        val repeat: Repeat? = null
    )

    /**
     * One station from a describe response; guide_id and name are required, all other fields
     * default to null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class DescribeItem(
        @JsonProperty("guide_id")
        val guideId: String,

        @JsonProperty("name")
        val name: String,

        @JsonProperty("slogan")
        val slogan: String? = null,

        @JsonProperty("frequency")
        val frequency: String? = null,

        @JsonProperty("genre_name")
        val genreName: String? = null,

        @JsonProperty("logo")
        val logo: String? = null,

        @JsonProperty("location")
        val location: String? = null,

        @JsonProperty("url")
        val url: String? = null
    ) : Opml() {
        /**
         * Prefixes the frequency unless the name already contains it, then appends the genre in
         * parentheses only if the slogan is empty or lacks the genre and the name lacks it too.
         * E.g. name "Jazz FM", frequency "101.5", genre "Jazz", no slogan gives "101.5 | Jazz FM",
         * since the name contains "jazz"; name "KXYZ", genre "Rock", slogan "Best hits" gives
         * "KXYZ (Rock)".
         */
        fun getTitle(): String {
            val builder = StringBuilder()
            if (!frequency.isNullOrEmpty() && !name.contains(frequency)) {
                builder.append(frequency)
                builder.append(" | ")
            }
            builder.append(name)
            if (!genreName.isNullOrEmpty()) {
                val loc: Locale = Locale.getDefault()
                val sLower: String? = slogan?.lowercase(loc)
                val gLower: String = genreName.lowercase(loc)
                if (slogan.isNullOrEmpty() || (sLower != null && !sLower.contains(gLower))) {
                    val nLower: String = name.lowercase(loc)
                    if (!nLower.contains(gLower)) {
                        builder.append(" ($genreName)")
                    }
                }
            }
            return builder.toString()
        }

        fun getSubTitle(): String? {
            when {
                !slogan.isNullOrEmpty() -> return slogan
                !location.isNullOrEmpty() -> return location
                !url.isNullOrEmpty() -> {
                    var url: String = url
                    val i = url.indexOf("://")
                    if (i != -1) {
                        url = url.substring(i + 3)
                    }
                    return if (url.endsWith("/")) {
                        url.substring(0, url.length - 1)
                    } else {
                        url
                    }
                }
            }
            return null
        }
    }

    /**
     * A browse or search row. The no-argument constructor is used by Jackson, the DescribeItem one
     * builds an audio row for favorites, and the text-only one builds a group header.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class BrowseItem : Opml {
        constructor()

        constructor(item: DescribeItem) {
            guideId = item.guideId
            text = item.name
            image = item.logo
            subtext = item.slogan
            type = "audio"
        }

        constructor(text: String?) {
            this.text = text
            this.isHeader = true
        }

        @JsonProperty("text")
        @JvmField
        var text: String? = null

        @JsonProperty("URL")
        @JvmField
        var url: String? = null

        @JsonProperty("image")
        @JvmField
        var image: String? = null

        @JsonProperty("bitrate")
        var bitrate: String? = null

        @JsonProperty("formats")
        var formats: String? = null

        @JsonProperty("subtext")
        private var subtext: String? = null

        /**
         * The current track wins over playing, which wins over the stored subtext, so now-playing
         * information replaces a station's slogan when present.
         */
        fun getSubtext(): String? {
            if (null != currentTrack) {
                return currentTrack
            }
            if (null != playing) {
                return playing
            }
            return subtext
        }

        fun setSubtext(subtext: String?) {
            this.subtext = subtext
        }

        /**
         * E.g. bitrate "128" and formats "mp3,aac" give "128 mp3"; formats "aac" alone gives
         * "aac"; with neither set the result is null.
         */
        fun getFormat(): String? {
            val format = StringBuilder()

            // add bitrate if any
            if (!bitrate.isNullOrEmpty()) {
                format.append(bitrate)
            }

            // add first audio type if any
            if (!formats.isNullOrEmpty()) {
                if (0 < format.length) {
                    format.append(" ")
                }

                val types: Array<String> = formats!!.split(",").toTypedArray()
                format.append(types[0])
            }

            return if (0 < format.length) format.toString() else null
        }

        @JsonProperty("type")
        var type: String? = null

        @JsonProperty("key")
        var key: String? = null

        @JsonProperty("item")
        var item: String? = null

        @JsonProperty("element")
        var element: String? = null

        @JsonProperty("guide_id")
        @JvmField
        var guideId: String? = null

        @JsonProperty("current_track")
        var currentTrack: String? = null

        @JsonProperty("playing")
        var playing: String? = null

        @JsonProperty("preset_id")
        var presetId: String? = null

        @JsonProperty("genre_id")
        var genreId: String? = null

        @JsonProperty("children")
        var children: List<BrowseItem>? = null

        /**
         * Set to true by the text-only constructor for the group headers that browse and search
         * insert.
         */
        @JvmField
        var isHeader: Boolean = false

        /**
         * Case-insensitive, so "Audio" also counts; rows built from a DescribeItem have type
         * "audio".
         */
        fun isAudio(): Boolean {
            return "audio".equals(type, ignoreCase = true)
        }
    }

    /**
     * Common base type of the response classes below; it declares no members.
     */
    open class Opml

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Head(
        @JsonProperty("status")
        val status: Int,

        @JsonProperty("fault")
        val fault: String? = null
    ) : Opml()

    /**
     * Response envelope: head is required, and a missing or null body becomes an empty list.
     */
    open class Result<T>(
        @JsonProperty("head")
        val head: Head,

        @JsonProperty("body")
        @JsonSetter(nulls = Nulls.AS_EMPTY)
        val body: List<T> = emptyList()
    ) : Opml()

    /**
     * Concrete subclass so Jackson knows the body holds DescribeItem entries.
     */
    class DescribeResult(
        @JsonProperty("head") head: Head,
        @JsonProperty("body") @JsonSetter(nulls = Nulls.AS_EMPTY) body: List<DescribeItem> = emptyList()
    ) : Result<DescribeItem>(head, body)

    /**
     * Concrete subclass so Jackson knows the body holds BrowseItem entries.
     */
    class BrowseResult(
        @JsonProperty("head") head: Head,
        @JsonProperty("body") @JsonSetter(nulls = Nulls.AS_EMPTY) body: List<BrowseItem> = emptyList()
    ) : Result<BrowseItem>(head, body)

    interface RadioTime {
        @GET("/Describe.ashx?render=json&formats=aac,mp3,wma")
        fun describe(
            @Query("partnerId") partnerId: String?,
            @Query("id") id: String?
        ): Call<DescribeResult?>

        @GET("/Browse.ashx?render=json&filter=s&formats=aac,mp3,wma")
        fun browse(
            @Query("partnerId") partnerId: String?,
            @Query("locale") locale: String?,
            @Query("latlon") latlon: String?
        ): Call<BrowseResult?>

        @GET
        fun fetchUrl(@Url url: String?): Call<BrowseResult?>

        @GET("/Search.ashx?render=json&types=station&formats=aac,mp3,wma")
        fun search(
            @Query("partnerId") partnerId: String?,
            @Query("serial") serial: String?,
            @Query("query") query: String?
        ): Call<BrowseResult?>
    }
}
