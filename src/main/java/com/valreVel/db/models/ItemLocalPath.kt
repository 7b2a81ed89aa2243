/*
 * Pairs an item id with its non-null local file path.
 */
package com.valreVel.db.models

data class ItemLocalPath(
    val id: Long,
    val localPath: String
)
