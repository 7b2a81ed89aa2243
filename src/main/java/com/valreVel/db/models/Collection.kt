/*
 * Room entity for a collection row with an optional remoteId, a type code and a pinned flag. Every
 * field has a default, and both dates default to construction time.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Collection(@PrimaryKey(autoGenerate = true) var id: Long? = null,
                      var remoteId: String? = null,
                      var name: String = "",
                      var sortName: String = "",
                      var type: Int = 0,
                      var artworkId: Long? = null,
                      var dateAdded: Date = Date(),
                      var dateModified: Date = Date(),
                      var pinned: Boolean? = null)
