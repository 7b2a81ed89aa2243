package com.valreVel.cloudPlayer

import com.valreVel.providers.NGPodcastStore
import com.valreVel.util.ContentUtils

/** Used by AudioPlayerHelper to count podcasts */
internal suspend fun loadPodcastCount(helper: AudioPlayerHelper): Int =
    ContentUtils.count(
        helper.context, NGPodcastStore.Podcast.getSubscribedPodcastsUri(), null, null
    )
