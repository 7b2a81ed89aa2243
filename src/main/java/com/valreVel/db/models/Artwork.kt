/*
 * Room entity for an artwork image with its local path, modification date and optional signature
 * and colour.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Artwork(@PrimaryKey(autoGenerate = true) var id: Long?,
                   val localPath: String,
                   val signature: String?,
                   val dateModified: Date,
                   val vibrantColor: Int?)
