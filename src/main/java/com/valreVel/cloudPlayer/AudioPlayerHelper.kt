/*
 * Serves a media browser tree and search results to client apps: getBrowserRoot admits callers
 * that the PackageValidator accepts, onLoadChildren turns a parent media ID into a list of
 * MediaItems, and onSearch returns matching albums, artists and songs. Each asynchronous path
 * detaches its Result, launches a coroutine on the main dispatcher, runs loading through
 * withContext(ioDispatcher), then builds items and calls sendResult. The companion's builders turn
 * database models into MediaDescriptionCompat entries with titles, artwork URIs and style hints.
 * The IDs they produce, marked with segments such as __BY_ALBUM__ or __FOLDERS__, are what
 * onLoadChildren matches when a client opens an item.
 */
package com.valreVel.cloudPlayer

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.util.Base64
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.androidPlayer.R
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.AlbumInfo
import com.valreVel.db.models.ArtistInfo
import com.valreVel.db.models.CollectionInfo
import com.valreVel.db.models.GenreInfo
import com.valreVel.db.models.Song
import com.valreVel.helpers.MediaIDHelper
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the Context used for resources, settings and artwork sizing across every browse and search
 * call on this instance.
 */
class AudioPlayerHelper(val context: Context) {

    /**
     * Checks browsing clients against the allow-list in the allowed_media_browser_callers XML
     * resource; only getBrowserRoot consults it.
     */
    private val validator = PackageValidator(context, R.xml.allowed_media_browser_callers)

    /**
     * Builders and loaders that need no instance state; each one takes its Context as a parameter.
     */
    companion object {

        // Alternative spellings tried when a search finds nothing
        private val aliases = mapOf(
                "odessa" to "odesza"
        )

        // Each get* wrapper runs its loader through withContext(ioDispatcher) and suspends the
        // caller until the loader returns; a null query is passed through to the loader unchanged.
        internal suspend fun getAlbums(context: Context, query: String? = null) = withContext(ioDispatcher) { loadAlbumItems(context, query) }

        internal suspend fun getArtists(context: Context, query: String? = null) = withContext(ioDispatcher) { loadArtistItems(context, query) }

        internal suspend fun getGenres(context: Context) = withContext(ioDispatcher) { loadGenreItems(context) }

        internal suspend fun getSongs(context: Context, query: String? = null) = withContext(ioDispatcher) { loadSongItems(context, query) }

        internal fun getResourceUri(context: Context, resourceId: Int): Uri {
            return with(context.resources) {
                Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(getResourcePackageName(resourceId))
                        .appendPath(getResourceTypeName(resourceId))
                        .appendPath(getResourceEntryName(resourceId))
                        .build()
            }
        }

        // Album rows are browsable, and the "<unknown>" sentinel is replaced by localized text for
        // both title and subtitle. The icon is NGMediaStore.fileUri followed by sortName, a dash
        // and the size, so sortName "abc" at size 300 ends in "abc-300".
        internal fun albumMediaItem(context: Context, albumInfo: AlbumInfo, defaultIconUri: Uri, artworkSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.joinWithSlash("__BY_ALBUM__", albumInfo.id.toString()))
                    .setTitle(if (albumInfo.album.name == "<unknown>") context.getString(R.string.unknown_album) else albumInfo.album.name)
                    .setSubtitle(if (albumInfo.name == "<unknown>") context.getString(R.string.unknown_artist) else albumInfo.name)
                    .setIconUri(albumInfo.sortName?.let { Uri.parse("${NGMediaStore.fileUri}${it}-$artworkSize")} ?: defaultIconUri)

            // The bundle is created lazily, so an album that is not pinned and has no group title
            // carries no extras at all.
            var extras: Bundle? = null

            // A null pinned value and false both leave the download status unset.
            albumInfo.pinned?.let {
                if (it) {
                    if (extras == null) {
                        extras = Bundle()
                    }
                    extras!!.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                }
            }

            // The group title hint lets clients show consecutive items under a shared header.
            groupTitle?.let {
                if (extras == null) {
                    extras = Bundle()
                }
                extras!!.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                        it)
            }

            extras?.let {
                description.setExtras(it)
            }

            return MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        // Artist rows always get an extras bundle, because the browsable hint 2 (the same value
        // RootItem.gridStyle selects) is set on every one. The title comes from
        // artistInfo.artist.name, while the artwork key is artistInfo.name.
        internal fun artistMediaItem(context: Context, artistInfo: ArtistInfo, defaultIconUri: Uri, artworkSize: Int, groupTitle: String?): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.joinWithSlash("__BY_ARTIST__", artistInfo.id.toString()))
                    .setTitle(if (artistInfo.artist.name == "<unknown>") context.getString(R.string.unknown_artist) else artistInfo.artist.name)
                    .setIconUri(artistInfo.name?.let { Uri.parse("${NGMediaStore.fileUri}${it}-$artworkSize")} ?: defaultIconUri)

            val extras = Bundle().apply {
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                // Comparing with true treats a null pinned value as not pinned.
                if (artistInfo.pinned == true) {
                    putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                }

                groupTitle?.let {
                    putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                            it)
                }
            }

            description.setExtras(extras)

            return MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        // The subtitle joins two plural strings: with albumCount 3 and songCount 40 it is the
        // Nalbums text for 3, a space, then the Nsongs text for 40 in parentheses. No icon is set
        // for genres.
        internal fun genreMediaItem(context: Context, genreInfo: GenreInfo): MediaBrowserCompat.MediaItem {
            val details = "${context.resources.getQuantityString(R.plurals.Nalbums, genreInfo.albumCount, genreInfo.albumCount)} " +
                    "(${context.resources.getQuantityString(R.plurals.Nsongs, genreInfo.songCount, genreInfo.songCount)})"

            val description = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.joinWithSlash("__BY_GENRE__", genreInfo.id.toString()))
                    .setTitle(if (genreInfo.genre.name == "<unknown>") context.getString(R.string.unknown_genre) else genreInfo.genre.name)
                    .setSubtitle(details)

            val extras = Bundle().apply {
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            }

            description.setExtras(extras)

            return MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        }

        // Playlists are marked FLAG_PLAYABLE rather than browsable, so clients play them directly.
        // The ID leads with "0" and the __BY_PLAYLIST__ marker; the subtitle is null when stats
        // are missing, and the artwork is keyed on remoteId.
        private fun collectionMediaItem(context: Context, collectionInfo: CollectionInfo, defaultIconUri: Uri, artworkSize: Int): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.buildMediaId("0", "__BY_PLAYLIST__", collectionInfo.id.toString()))
                    .setTitle(collectionInfo.collection.name)
                    .setSubtitle(collectionInfo.stats?.formatSummary(context))
                    .setIconUri(collectionInfo.remoteId?.let { Uri.parse("${NGMediaStore.fileUri}${it}-$artworkSize")} ?: defaultIconUri)

            collectionInfo.collection.pinned?.let {
                if (it) {
                    val extras = Bundle().apply {
                        putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                    }

                    description.setExtras(extras)
                }
            }

            return MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }

        // The song ID starts with the song's id followed by every segment of the parent hierarchy,
        // so the ID keeps the path the song was browsed from.
        internal fun songMediaItem(song: Song, hierarchy: Array<String>, defaultIconUri: Uri, artworkSize: Int, groupTitle: String? = null): MediaBrowserCompat.MediaItem {
            val description = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.buildMediaId(song.id.toString(), *hierarchy))
                    .setTitle(song.title)
                    .setSubtitle(song.artistName)
                    .setIconUri(song.artworkPath?.let { Uri.parse("${NGMediaStore.fileUri}${it}-$artworkSize")} ?: defaultIconUri)

            groupTitle?.let {
                val extras = Bundle().apply {
                    putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                            it)
                }
                description.setExtras(extras)
            }

            return MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }
    }

    /**
     * A gridStyle of true adds the browsable hint 2 to that root entry; the others inherit the
     * root's default hint.
     */
    data class RootItem(val mediaId: String, val titleResId: Int, val gridStyle: Boolean = false)

    /**
     * Returns null for any caller the validator rejects, which gives that client no browsable
     * root.
     */
    fun getBrowserRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        return if (validator.isCallerAllowed(clientPackageName, clientUid)) {
            val extras = Bundle()

            // These flags advertise search and content-style support to the client.
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            // These defaults apply to children that carry no hint of their own; artist, genre and
            // grid-style root items override them with 2.
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)

            MediaBrowserServiceCompat.BrowserRoot("__ROOT__", extras)
        } else {
            // Callers that fail validation get no root
            null
        }
    }

    /**
     * Dispatches on the parent ID: exact root and category IDs match first, then nested IDs by
     * substring. artworkSize is computed once per call and shared by every branch.
     */
    fun onLoadChildren(app: Application, parentMediaId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        val artworkSize = ArtworkUtils.getMediumArtworkSize(context)

        when (parentMediaId) {
            "__ROOT__" -> {
                // Detaching before returning lets sendResult be called later from the coroutine;
                // each asynchronous branch does this before launching.
                result.detach()

                GlobalScope.launch(Dispatchers.Main) {
                    // The two loads run one after the other, each through ioDispatcher, before the
                    // screen list is built on the main dispatcher.
                    val browseItems = withContext(ioDispatcher) { loadBrowseItems(this@AudioPlayerHelper) }
                    val podcastCount = withContext(ioDispatcher) { loadPodcastCount(this@AudioPlayerHelper) }
                    val enabledScreens = SettingsUtils.getEnabledScreens(context)

                    val items = mutableListOf<RootItem>()

                    // Entries appear in the order of these checks. Radio is offered only when
                    // browse items exist, and podcasts only when the count is above zero; a null
                    // browse list counts as zero.
                    if (enabledScreens.contains("radio") && (browseItems?.size ?: 0) > 0) {
                        items.add(RootItem("__RADIO__", R.string.radio))
                    }

                    if (enabledScreens.contains("podcasts") && podcastCount > 0) {
                        items.add(RootItem("__PODCASTS__", R.string.podcasts))
                    }

                    if (enabledScreens.contains("playlists")) {
                        items.add(RootItem("__BY_PLAYLIST__", R.string.playlists, true))
                    }

                    if (enabledScreens.contains("folders")) {
                        items.add(RootItem("__FOLDERS__", R.string.folders))
                    }

                    if (enabledScreens.contains("genres")) {
                        items.add(RootItem("__BY_GENRE__", R.string.genres))
                    }

                    if (enabledScreens.contains("albums")) {
                        items.add(RootItem("__BY_ALBUM__", R.string.albums, true))
                    }

                    if (enabledScreens.contains("artists")) {
                        items.add(RootItem("__BY_ARTIST__", R.string.artists, true))
                    }

                    // Each root entry becomes a browsable item whose title comes from the string
                    // resource in its RootItem.
                    val mediaItems = items.map { item ->
                        MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder()
                                .setMediaId(item.mediaId)
                                .setTitle(context.getString(item.titleResId))
                                .apply {
                                    if (item.gridStyle) {
                                        setExtras(Bundle().apply {
                                            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                                        })
                                    }
                                }
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
                    }

                    result.sendResult(mediaItems.toMutableList())
                }
            }
            "__BY_ALBUM__" -> {
                result.detach()

                GlobalScope.launch(Dispatchers.Main) {
                    // The detached result is handed to sendAlbums; this branch sends nothing
                    // itself.
                    sendAlbums(result, this@AudioPlayerHelper)
                }
            }
            "__BY_ARTIST__" -> {
                result.detach()

                GlobalScope.launch(Dispatchers.Main) {
                    sendArtists(result, this@AudioPlayerHelper)
                }
            }
            "__BY_GENRE__" -> {
                result.detach()

                GlobalScope.launch(Dispatchers.Main) {
                    sendGenres(result, this@AudioPlayerHelper)
                }
            }
            "__BY_PLAYLIST__" -> {
                result.detach()

                GlobalScope.launch(Dispatchers.Main) {
                    // Playlist rows come from collectionMediaItem, so each one is playable and has
                    // the standard default artwork as fallback.
                    val items = withContext(ioDispatcher) { loadCollectionInfos(this@AudioPlayerHelper) }

                    val defaultArtworkUri = getResourceUri(context,
                            R.drawable.default_album_artwork)

                    val mediaItems = items.map { info ->
                        collectionMediaItem(context, info, defaultArtworkUri, artworkSize)
                    }

                    result.sendResult(mediaItems.toMutableList())
                }
            }
            "__PODCASTS__" -> {
                result.detach()

                GlobalScope.launch(Dispatchers.Main) {
                    sendPodcastChildren(result, this@AudioPlayerHelper)
                }
            }
            else -> {
                // The path is split once here and reused by the podcast, album and song branches
                // below.
                val hierarchy = MediaIDHelper.splitPath(parentMediaId)

                // The substring checks run in this order, so an ID that contains more than one
                // marker is handled by the first branch that matches.
                if (parentMediaId.contains("__RADIO__")) {
                    result.detach()

                    // The second path segment names the radio category; when it is missing, a null
                    // category is passed on.
                    val category = MediaIDHelper.getSecondSegment(parentMediaId)

                    // The radio category is carried as URL-safe Base64
                    val decodedCategory = if (category != null) {
                        // The decoded bytes are turned into a String with the platform's default
                        // charset.
                        String(Base64.decode(category, Base64.URL_SAFE))
                    } else {
                        null
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        sendRadioChildren(result, this@AudioPlayerHelper, decodedCategory)
                    }
                } else if (parentMediaId.contains("__PODCASTS__")) {
                    result.detach()

                    GlobalScope.launch(Dispatchers.Main) {
                        loadPodcastEpisodes(result, hierarchy)
                    }
                } else if (parentMediaId.contains("__FOLDERS__")) {
                    result.detach()

                    val folderId = MediaIDHelper.getSecondSegment(parentMediaId)

                    // The query arguments are built on the calling thread before the coroutine
                    // starts. A missing second segment leaves folderId null.
                    val queryArgs = QueryArgs().apply {
                        this.offlineOnly = SettingsUtils.isDownloadedOnly(context)
                        this.folderId = folderId?.toLong()
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        // Folders and songs are loaded one after the other with the same
                        // arguments, so both respect the downloaded-only setting.
                        val folders = withContext(ioDispatcher) { loadFolders(queryArgs) }
                        val songs = withContext(ioDispatcher) { loadSongs(queryArgs) }

                        val defaultArtworkUri = getResourceUri(context,
                                R.drawable.default_album_artwork_2x)

                        val folderItems = folders.map { folder ->
                            val details = StringBuilder()

                            // The folder's sortOrder is rendered as the subfolder count and depth
                            // as the song count. With sortOrder 2 and depth 5 the subtitle is the
                            // two plural strings joined by ", "; with sortOrder 0 it holds only
                            // the song text, with no leading comma.
                            if (folder.sortOrder > 0) {
                                details.append(context.resources.getQuantityString(R.plurals.Nsubfolders, folder.sortOrder, folder.sortOrder))
                            }

                            if (folder.depth > 0) {
                                if (details.isNotEmpty()) {
                                    details.append(", ")
                                }

                                details.append(context.resources.getQuantityString(R.plurals.Nsongs, folder.depth, folder.depth))
                            }

                            val description = MediaDescriptionCompat.Builder()
                                    .setMediaId(
                                            MediaIDHelper.joinWithSlash(
                                                    "__FOLDERS__",
                                                    folder.id.toString()
                                            )
                                    )
                                    .setTitle(folder.folder.name)

                            // A folder with both counts at zero gets no subtitle.
                            if (details.isNotEmpty()) {
                                description.setSubtitle(details.toString())
                            }

                            // Only folders pinned exactly true show the downloaded status.
                            val extras = if (folder.folder.pinned == true) {
                                Bundle().apply {
                                    putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                                }
                            } else {
                                null
                            }

                            extras?.let{
                                description.setExtras(it)
                            }

                            MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
                        }

                        // Subfolders are listed before songs, and each song's ID carries this
                        // folder's hierarchy.
                        val songItems = songs.map { song -> songMediaItem(song, hierarchy, defaultArtworkUri, artworkSize) }
                        result.sendResult((folderItems + songItems).toMutableList())
                    }
                } else if (parentMediaId.contains("__BY_GENRE__")) {
                    result.detach()

                    GlobalScope.launch(Dispatchers.Main) {
                        // A genre opens to its albums, built with the same album builder the album
                        // branch uses.
                        val items = withContext(ioDispatcher) { loadAlbumsByGenre(this@AudioPlayerHelper, hierarchy) }

                        val defaultArtworkUri = getResourceUri(context,
                                R.drawable.default_album_artwork)

                        val mediaItems = items.map { info ->
                            albumMediaItem(context, info, defaultArtworkUri, artworkSize)
                        }

                        result.sendResult(mediaItems.toMutableList())
                    }
                } else if (parentMediaId.contains("__BY_ARTIST__")) {
                    result.detach()

                    GlobalScope.launch(Dispatchers.Main) {
                        // An artist likewise opens to album rows, not to songs.
                        val items = withContext(ioDispatcher) { loadAlbumsByArtist(this@AudioPlayerHelper, hierarchy) }

                        val defaultArtworkUri = getResourceUri(context,
                                R.drawable.default_album_artwork)

                        val mediaItems = items.map { info ->
                            albumMediaItem(context, info, defaultArtworkUri, artworkSize)
                        }

                        result.sendResult(mediaItems.toMutableList())
                    }
                } else if (parentMediaId.contains("__BY_ALBUM__")) {
                    result.detach()

                    GlobalScope.launch(Dispatchers.Main) {
                        // An album opens to its songs. Passing the hierarchy makes each song ID
                        // include the album path it came from.
                        val items = withContext(ioDispatcher) { loadSongsByAlbum(this@AudioPlayerHelper, hierarchy) }

                        val defaultArtworkUri = getResourceUri(context,
                                R.drawable.default_album_artwork_2x)

                        val mediaItems = items.map { song ->
                            songMediaItem(song, hierarchy, defaultArtworkUri, artworkSize)
                        }

                        result.sendResult(mediaItems.toMutableList())
                    }
                } else {
                    // An unrecognized parent gets null at once; since the result is sent before
                    // returning, no detach is needed.
                    result.sendResult(null)
                }
            }
        }
    }

    /**
     * Searches albums, artists and songs for the query and replies with one combined list.
     */
    fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        Log.d("AudioPlayerHelper", "onSearch: $query")

        result.detach()

        GlobalScope.launch(Dispatchers.Main) {
            // The three searches run one after the other, each suspending on ioDispatcher.
            var albumMediaItems = getAlbums(context, query)
            var artistMediaItems = getArtists(context, query)
            var songMediaItems = getSongs(context, query)

            // The alias is tried only when all three searches came back empty; a partial match
            // never triggers it.
            if (albumMediaItems.isEmpty() && artistMediaItems.isEmpty() && songMediaItems.isEmpty()) {
                // Lowercasing with Locale.ROOT keeps the lookup independent of the device locale,
                // so any capitalization of a known key still finds its alias.
                val alias = aliases[query.lowercase(Locale.ROOT)]

                if (alias != null) {
                    albumMediaItems = getAlbums(context, alias)
                    artistMediaItems = getArtists(context, alias)
                    songMediaItems = getSongs(context, alias)
                }
            }

            // The combined list keeps a fixed order: albums first, then artists, then songs.
            result.sendResult((albumMediaItems + artistMediaItems + songMediaItems).toMutableList())
        }
    }
}
