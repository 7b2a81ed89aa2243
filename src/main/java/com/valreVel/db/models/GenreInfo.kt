/*
 * Query result that embeds a Genre row with album, song and artist counts and a source type;
 * pinned and id read through to that genre.
 */
package com.valreVel.db.models

import androidx.room.Embedded

class GenreInfo : BaseModel, CloudModel {
    @Embedded
    var genre = Genre(name = "", sortName = "")

    override val pinned: Boolean? get() = genre.pinned

    var albumCount = 0

    var songCount = 0

    var artistCount = 0

    override var sourceType = 0

    override val id: Long get() = genre.id!!

    override fun equals(other: Any?): Boolean {
        val genreInfo = other as? GenreInfo ?: return false
        return genre == genreInfo.genre &&
            albumCount == genreInfo.albumCount &&
            songCount == genreInfo.songCount &&
            artistCount == genreInfo.artistCount &&
            sourceType == genreInfo.sourceType
    }

    /**
     * Hashes only the id, which agrees with equals because equal objects share the same genre and
     * hence id.
     */
    override fun hashCode() = id.hashCode()
}
