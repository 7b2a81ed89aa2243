/*
 * Room entity for a composer; a null id lets the database generate one on insert.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Composer(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    val name: String,
    val sortName: String,
    val dateAdded: Date = Date(),
    val pinned: Boolean? = null
)
