package com.valreVel.cloudPlayer

import androidx.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaBrowserCompat

internal suspend fun sendArtists(
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    helper: AudioPlayerHelper
) {
    // No dispatcher switch here. Artists are loaded in the caller's context and sent as is.
    val children = AudioPlayerHelper.Companion.getArtists(helper.context)
    result.sendResult(children)
}
