/*
 * Row id with a has_local_path flag, defaulting to zero and false.
 */
package com.valreVel.db.models

import androidx.room.ColumnInfo

data class SongHasLocalPath(
    var id: Long = 0,
    @ColumnInfo(name = "has_local_path")
    var hasLocalPath: Boolean = false
)
