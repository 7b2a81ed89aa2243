/*
 * Wraps an Artist entity with counts, an artwork id and a source type. id and pinned are read from
 * the wrapped artist, so CloudModel's flags follow that artist's pinned value.
 */
package com.valreVel.db.models

class ArtistInfo : BaseModel, CloudModel {
    var albumCount : Int? = null
    var trackCount : Int? = null
    override var sourceType : Int = 0
    var name: String? = null
    var songCount : Int? = null
    var artworkId: Long? = null
    var artist: Artist = Artist(name = "", sortName = "")

    override val pinned: Boolean?
        get() { return artist.pinned }

    /**
     * Throws when the wrapped artist has no id, as with the default placeholder.
     */
    override val id: Long
        get() { return artist.id!! }

    /**
     * name and songCount are not compared, so objects that differ only there count as equal.
     */
    override fun equals(other: Any?): Boolean {
        val obj = other as? ArtistInfo ?: return false

        return artist == obj.artist && albumCount == obj.albumCount
                && trackCount == obj.trackCount && sourceType == obj.sourceType
                && artworkId == obj.artworkId
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
