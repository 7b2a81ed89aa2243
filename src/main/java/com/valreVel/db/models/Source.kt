/*
 * Room entity; leaving id null lets insert autogenerate the key.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Source(@PrimaryKey(autoGenerate = true) var id: Long? = null, val type: Int, val info: String?)
