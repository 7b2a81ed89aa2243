/*
 * Carries a collection id with its optional artwork id and artwork path.
 */
package com.valreVel.db.models

data class CollectionWithArtwork(
    val id: Long,
    val artworkId: Long?,
    val artworkLocalPath: String?
)
