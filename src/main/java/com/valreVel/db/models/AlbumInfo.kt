/*
 * Wraps an Album entity with display, artwork and count fields. id and pinned are read from the
 * wrapped album, so CloudModel's getCloudFlags uses sourceType plus that album's pinned value.
 */
package com.valreVel.db.models

class AlbumInfo : BaseModel, CloudModel {
    var name : String? = null
    var artistName: String?
        get() = name
        set(value) { name = value }
    var artworkLocalPath: String?
        get() = sortName
        set(value) { sortName = value }
    var artworkVibrantColor: Int? = null
    var artworkDateModified: Long? = null
    var sortName : String? = null
    var year: Int? = null
    var artworkId: Long? = null
    var trackCount: Int = 0
    var discCount: Int? = null
    override var sourceType: Int = 0
    var album: Album = Album(name = "", sortName = "", artistId = 0)

    override val pinned: Boolean?
        get() { return album.pinned }

    /**
     * Throws a NullPointerException when the wrapped album has no id, as with the default
     * placeholder album.
     */
    override val id: Long
        get() { return album.id!! }

    override fun equals(other: Any?): Boolean {
        val obj = other as? AlbumInfo ?: return false

        return album == obj.album && name == obj.name && artworkId == obj.artworkId
                && trackCount == obj.trackCount && discCount == obj.discCount
                && sourceType == obj.sourceType
    }

    /**
     * Hashes on id alone. Equal objects have equal albums and so equal ids, which keeps this in
     * line with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
