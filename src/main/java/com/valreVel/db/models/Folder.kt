/*
 * Room entity for a folder, with a nullable parent id and pin flag.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Folder(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    val name: String,
    val parentId: Long? = null,
    val pinned: Boolean? = null
)
