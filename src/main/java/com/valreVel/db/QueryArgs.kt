/*
 * Bundles the optional filters, search text and ordering that the view models pass to MediaDao's
 * query builders; every field defaults to null.
 */
package com.valreVel.db

data class QueryArgs(
    val sources: List<String>? = null,
    var offlineOnly: Boolean? = null,
    var query: String? = null,
    var orderBy: String? = null,
    var queryTrackArtists: Boolean? = null,
    var collectionId: Long? = null,
    var composerId: Long? = null,
    var artistId: Long? = null,
    var albumId: Long? = null,
    var genreId: Long? = null,
    var folderId: Long? = null,
)
