/*
 * Builds a bit set from sourceType and pinned in the default getCloudFlags.
 */
package com.valreVel.db.models

import com.valreVel.providers.NGMediaStore

interface CloudModel {
    val sourceType : Int
    val pinned: Boolean?

    fun getCloudFlags() : Int {
        var flags = 0
        // Any source type above Local sets 0x02. For example, a non-local source that is also
        // pinned yields 0x02 or 0x04, which is 0x06.
        if (sourceType > NGMediaStore.SourceType.Local.value)
            flags = flags or 0x02

        if (pinned == true)
            flags = flags or 0x04

        return flags
    }
}
