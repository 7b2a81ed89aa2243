/*
 * Wraps the radio browse call so that any exception is logged and turned into null.
 */
package com.valreVel.cloudPlayer

import com.valreVel.helpers.RadioTimeHelper
import com.valreVel.util.Log

internal suspend fun fetchRadioBrowseItems(
    helper: AudioPlayerHelper,
    browseUrl: String?
): List<RadioTimeHelper.BrowseItem>? {
    return try {
        RadioTimeHelper.browse(helper.context, browseUrl)
    } catch (e: Exception) {
        Log.error("AudioPlayerHelper", "error getting radio list", e)
        // Callers such as sendRadioChildren treat null as an empty listing.
        null
    }
}
