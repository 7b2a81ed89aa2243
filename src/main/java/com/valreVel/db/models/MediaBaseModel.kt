package com.valreVel.db.models

import com.valreVel.providers.NGMediaStore

interface MediaBaseModel : BaseModel {
    val sourceType: Int
    val pinned: Boolean?
    val localPath: String?

    fun getMediaFlags(): Int {
        var flags = 0

        // bit 1: has a local path
        if (localPath != null) {
            flags = flags or 1
        }

        // bit 2: comes from a source other than the local one
        if (sourceType > NGMediaStore.SourceType.Local.value) {
            flags = flags or 2
        }

        // bit 4: pinned
        if (pinned == true) {
            flags = flags or 4
        }

        // Bits combine by OR. For example, a pinned item with a local path from the local source
        // gives 1 | 4 = 5.
        return flags
    }
}
