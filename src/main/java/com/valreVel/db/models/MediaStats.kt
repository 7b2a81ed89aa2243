/*
 * Media count and total duration, rendered as a localized summary line.
 */
package com.valreVel.db.models

import android.content.Context
import com.valreVel.androidPlayer.R
import com.valreVel.util.StringUtils

data class MediaStats(var mediaCount: Int, var duration: Long) {
    fun formatSummary(context: Context): String {
        // Picks the plural form by mediaCount, then formats the count into it.
        val songs = String.format(context.resources.getQuantityString(R.plurals.Nsongs, mediaCount), mediaCount)
        return "$songs (${StringUtils.formatElapsedTime(duration, false)})"
    }
}
