/*
 * Room entity for one album row; a null id lets Room generate the key on insert, and dateAdded
 * defaults to when the object is built.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Album(@PrimaryKey(autoGenerate = true) var id: Long? = null,
                 val name : String,
                 val sortName : String,
                 val dateAdded: Date = Date(),
                 val artistId: Long,
                 val artworkId: Long? = null,
                 val artworkLocalSearchDate: Date? = null,
                 val artworkOnlineSearchDate: Date? = null,
                 val pinned: Boolean? = null,
                 val flags: Long? = null)
