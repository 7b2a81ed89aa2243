/*
 * Queries the subscribed podcasts through the content resolver and builds, for each one, its id
 * paired with a title and a localized episode-count subtitle. Any failure is logged and whatever
 * rows were already read are returned.
 */
package com.valreVel.cloudPlayer

import com.valreVel.androidPlayer.R
import com.valreVel.providers.NGPodcastStore
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils

internal suspend fun loadPodcastList(helper: AudioPlayerHelper): List<Pair<Long, Array<String>>> {
    val results = mutableListOf<Pair<Long, Array<String>>>()

    try {
        // The getters below read by column position, so this projection order must match them;
        // rows come sorted by title, ignoring case. A null cursor skips the loop and yields an
        // empty list.
        helper.context.contentResolver.query(
            NGPodcastStore.Podcast.getSubscribedPodcastsUri(),
            arrayOf("_id", "FullTitle", "EpisodeCount", "UnlistenedCount", "ArtworkPath"),
            null,
            null,
            "FullTitle COLLATE NOCASE"
        )?.let { cursor ->
            try {
                while (cursor.moveToNext()) {
                    val podcastId = cursor.getLong(0)
                    val title = cursor.getString(1)
                    val episodeCount = cursor.getInt(2)
                    val unlistened = cursor.getInt(3)
                    cursor.getInt(4)

                    val resources = helper.context.resources
                    // The count picks the plural form and also fills the placeholder, so 1 episode
                    // and 12 episodes get different wording.
                    var subtitle = resources.getQuantityString(
                        R.plurals.Nepisodes,
                        episodeCount,
                        episodeCount
                    )
                    // For example, 12 episodes with 3 unlistened gives "<12 episodes text> (<3
                    // unlistened text>)"; with 0 unlistened the subtitle stays the bare episode
                    // text.
                    if (unlistened > 0) {
                        subtitle = String.format(
                            "%s (%s)",
                            subtitle,
                            resources.getQuantityString(R.plurals.Nunlistened, unlistened, unlistened)
                        )
                    }

                    results.add(podcastId to arrayOf(title, subtitle))
                }
            } finally {
                // Runs even when reading a row throws, so the cursor is closed before the outer
                // catch logs the error.
                MiscUtils.close(cursor)
            }
        }
    } catch (e: Exception) {
        // Any exception is swallowed here; podcasts added before the failure are still returned.
        Log.error("AudioPlayerHelper", "error getting podcast list", e)
    }

    return results
}
