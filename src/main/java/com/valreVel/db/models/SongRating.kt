/*
 * User rating and play count, with signature read from the local_path column.
 */
package com.valreVel.db.models

import androidx.room.ColumnInfo

data class SongRating(
    @ColumnInfo(name = "local_path")
    var signature: String,
    @ColumnInfo(name = "user_rating")
    var userRating: Int,
    @ColumnInfo(name = "play_count")
    var playCount: Long
)
