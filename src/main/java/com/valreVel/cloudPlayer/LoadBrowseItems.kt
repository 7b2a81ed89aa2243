package com.valreVel.cloudPlayer

import com.valreVel.helpers.RadioTimeHelper
import com.valreVel.util.Log
import com.valreVel.util.NetUtils

/** Used by AudioPlayerHelper to get radio browse items; null when offline or on error */
internal suspend fun loadBrowseItems(helper: AudioPlayerHelper): List<RadioTimeHelper.BrowseItem>? {
    try {
        // When offline, this returns null without calling the radio service.
        return if (NetUtils.isNetworkConnected(helper.context)) {
            RadioTimeHelper.browse(helper.context, null)
        } else {
            null
        }
    } catch (why: Exception) {
        Log.error("AudioPlayerHelper", "error getting radio list", why)
        return null
    }
}
