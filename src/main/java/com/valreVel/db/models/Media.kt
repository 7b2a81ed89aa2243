/*
 * Room entity for one media item, holding its file and remote locations, source, folder,
 * descriptive tags, play history and artwork link.
 */
package com.valreVel.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The id stays null until the database assigns one on insert; artistId, composerId, albumId and
 * genreId are non-null and default to 0 instead of null.
 */
@Entity
data class Media(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    var signature: String = "",
    var dateAdded: Date = Date(),
    var sourceId: Long? = null,
    var remoteId: String? = null,
    var pinned: Boolean? = null,
    var localPath: String? = null,
    var remotePath: String? = null,
    var fileName: String? = null,
    var folderId: Long? = null,
    var size: Long = 0,
    var type: Int = 0,
    var mimeType: String? = null,
    var audioCodec: Int? = null,
    var title: String = "",
    var sortTitle: String = "",
    var artistId: Long = 0,
    var composerId: Long = 0,
    var albumId: Long = 0,
    var genreId: Long = 0,
    var trackNumber: Int? = null,
    var duration: Long? = null,
    var year: Int? = null,
    var playCount: Int? = null,
    var userRating: Int? = null,
    var lastPlayPosition: Long? = null,
    var lastPlayDate: Date? = null,
    var artworkId: Long? = null,
    var flags: Long? = null
)
