/*
 * Pairs a media title with its artist name; both are non-null.
 */
package com.valreVel.db.models

data class MediaTitle(val title: String, val artistName: String)
