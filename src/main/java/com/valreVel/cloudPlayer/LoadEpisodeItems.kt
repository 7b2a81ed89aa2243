/*
 * Lists one podcast's episodes, newest first, as playable media-browser items. The podcast id
 * comes from hierarchy[1], and both hierarchy[0] and hierarchy[1] go into each item's media id.
 * Each subtitle joins the date, duration and size that are present, separated by a middle dot. Any
 * exception is logged, and the items built before it are still returned.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.text.format.DateUtils

import com.valreVel.androidPlayer.R
import com.valreVel.helpers.MediaIDHelper
import com.valreVel.providers.NGPodcastStore
import com.valreVel.util.Log
import com.valreVel.util.MiscUtils
import com.valreVel.util.StringUtils

suspend fun AudioPlayerHelper.loadEpisodeItems(hierarchy: Array<String>): List<MediaBrowserCompat.MediaItem> {
    val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()
    try {
        // A null cursor gives an empty list. A non-numeric or missing hierarchy[1] throws, is
        // caught below, and also gives an empty list.
        val cursor = context.contentResolver.query(
            NGPodcastStore.Episode.getPodcastEpisodesUri(hierarchy[1].toLong()),
            arrayOf("_id", "FullTitle", "PublicationDate", "Duration", "Size", "Location"),
            null, null, "PublicationDate DESC"
        ) ?: return mediaItems
        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val title = cursor.getString(1)
                // Starts empty so that a separator is added only after an earlier part exists.
                var subtitle: String? = ""
                val publicationDate = cursor.getLong(2)
                if (publicationDate != 0L)
                    subtitle += DateUtils.formatDateTime(context, publicationDate, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH)

                val duration = cursor.getLong(3)
                if (duration > 0) {
                    if (subtitle!!.isNotEmpty())
                        subtitle += " \u00b7 "
                    // Under an hour shows whole minutes, truncated: 2,700,000 ms gives 45. Longer
                    // durations show elapsed time: 5,400,000 ms is 5400 s, shown as 1:30:00.
                    subtitle += if (duration < DateUtils.HOUR_IN_MILLIS)
                        context.getString(R.string.min, duration / DateUtils.MINUTE_IN_MILLIS)
                    else
                        DateUtils.formatElapsedTime(duration / DateUtils.SECOND_IN_MILLIS)
                }

                // A null from formatFileSize leaves the size out of the subtitle.
                val fileSize = StringUtils.formatFileSize(cursor.getLong(4))
                if (fileSize != null) {
                    if (subtitle!!.isNotEmpty())
                        subtitle += " \u00b7 "
                    subtitle += fileSize
                }

                val location = cursor.getString(5)
                val builder = MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.buildMediaId(id.toString(), hierarchy[0], hierarchy[1]))
                    .setTitle(title)
                    .setSubtitle(subtitle)

                // Episodes with a local file are reported as downloaded
                if (location != null) {
                    val extras = Bundle()
                    extras.putLong(
                        "android.media.extra.DOWNLOAD_STATUS",
                        2L
                    )
                    builder.setExtras(extras)
                }

                mediaItems.add(
                    MediaBrowserCompat.MediaItem(
                        builder.build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    )
                )
            }
        } finally {
            // Runs even if a row throws, so the cursor is closed before the outer catch logs the
            // error.
            MiscUtils.closeQuietly(cursor)
        }
    } catch (e: Exception) {
        Log.logError(
            "AudioPlayerHelper",
            "error getting podcast episode list", e
        )
    }
    return mediaItems
}
