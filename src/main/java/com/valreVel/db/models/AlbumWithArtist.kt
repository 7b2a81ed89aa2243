/*
 * Holds an album's id and name together with an artist name that may be null.
 */
package com.valreVel.db.models

data class AlbumWithArtist(
    val id: Long,
    val name: String,
    val artist: String?,
)
