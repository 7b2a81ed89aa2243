/*
 * Room entity tying a signature string to a collectionId at a playOrder position, under a
 * generated id.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CollectionMedia(@PrimaryKey(autoGenerate = true) var id: Long?,
                           var collectionId: Long,
                           var signature: String = "",
                           var playOrder: Int)
