/*
 * Answers a media-browser request without blocking. A GlobalScope coroutine on ioDispatcher loads
 * the episode items for hierarchy and sends them through result, so the list arrives after this
 * function returns.
 */
package com.valreVel.cloudPlayer

import android.support.v4.media.MediaBrowserCompat

import androidx.media.MediaBrowserServiceCompat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun AudioPlayerHelper.loadPodcastEpisodes(result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>, hierarchy: Array<String>) {
    GlobalScope.launch(ioDispatcher) {
        val mediaItems = withContext(ioDispatcher) {
            loadEpisodeItems(hierarchy)
        }
        result.sendResult(mediaItems)
    }
}
