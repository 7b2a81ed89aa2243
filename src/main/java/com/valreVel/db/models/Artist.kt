/*
 * Room entity for one artist row; a null id lets Room generate the key, dateAdded defaults to
 * construction time, and both search dates stay null until set.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Artist(@PrimaryKey(autoGenerate = true) var id: Long? = null,
                  val name: String,
                  val sortName: String,
                  val dateAdded: Date = Date(),
                  val artworkId: Long? = null,
                  val artworkSearchDate: Date? = null,
                  val biography: String? = null,
                  val biographySearchDate: Date? = null,
                  val pinned: Boolean? = null,
                  val flags: Long? = null)
