/*
 * Fetches radio browse entries off the caller's context and converts them into media items for the
 * children result. Headers and entries that are neither audio nor linked are dropped; audio
 * becomes playable and linked entries become browsable.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.util.Base64
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.helpers.MediaIDHelper
import kotlinx.coroutines.withContext

internal suspend fun sendRadioChildren(
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    helper: AudioPlayerHelper,
    browseUrl: String?
) {
    val browseItems = withContext(ioDispatcher) {
        fetchRadioBrowseItems(helper, browseUrl)
    }
    // A null list from a failed fetch becomes an empty result rather than an error.
    val children = browseItems?.mapNotNull { item ->
        when {
            item.isHeader -> null
            // An entry counts as audio even without a url; a non-audio entry needs a url, or the
            // else branch drops it.
            item.isAudio() || item.url != null -> {
                // Browsable entries carry their url Base64-encoded in the media id
                val mediaId = if (item.isAudio()) {
                    MediaIDHelper.buildMediaId(item.guideId, "__RADIO__")
                } else {
                    MediaIDHelper.joinWithSlash(
                        "__RADIO__",
                        Base64.encodeToString(item.url!!.toByteArray(), Base64.URL_SAFE)
                    )
                }
                val description = MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(item.text)
                // Subtitle and icon are set only when present and non-empty, leaving them unset
                // otherwise.
                if (!item.getSubtext().isNullOrEmpty()) {
                    description.setSubtitle(item.getSubtext())
                }
                if (!item.image.isNullOrEmpty()) {
                    description.setIconUri(Uri.parse(item.image))
                }
                MediaBrowserCompat.MediaItem(
                    description.build(),
                    if (item.isAudio()) {
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    } else {
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    }
                )
            }
            else -> null
        }
    } ?: emptyList()
    result.sendResult(children)
}
