/*
 * Turns the subscribed-podcast list into browsable media items and sends them as the children
 * result. The podcast id is placed under the "__PODCASTS__" media id, and its title and subtitle
 * come from loadPodcastList.
 */
package com.valreVel.cloudPlayer

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.helpers.MediaIDHelper
import kotlinx.coroutines.withContext

internal suspend fun sendPodcastChildren(
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    helper: AudioPlayerHelper
) {
    // The content-provider query runs on ioDispatcher, and execution resumes here with the
    // finished list.
    val childrenData = withContext(ioDispatcher) {
        loadPodcastList(helper)
    }
    // Sized up front because every podcast yields exactly one item.
    val children = ArrayList<MediaBrowserCompat.MediaItem>(childrenData.size)
    for (podcast in childrenData) {
        // second holds [title, subtitle]
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(MediaIDHelper.joinWithSlash("__PODCASTS__", podcast.first.toString()))
            .setTitle(podcast.second.first())
            .setSubtitle(podcast.second.last())
            .build()
        // Every podcast is marked browsable, never playable, so selecting it asks for its own
        // children.
        children.add(
            MediaBrowserCompat.MediaItem(
                description,
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            )
        )
    }
    result.sendResult(children)
}
