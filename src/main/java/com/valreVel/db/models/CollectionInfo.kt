/*
 * Wraps a Collection entity with artwork, play count and stats, and takes its id from the wrapped
 * collection.
 */
package com.valreVel.db.models

class CollectionInfo : BaseModel {
    var remoteId: String? = null
    var artworkLocalPath: String? = null
    var artworkDateModified: Long? = null
    var playCount: Long? = null
    var stats: MediaStats? = null
    var collection: Collection = Collection(name = "", sortName = "")

    /**
     * Throws when the wrapped collection has no id yet.
     */
    override val id: Long
        get() { return collection.id!! }

    override fun equals(other: Any?): Boolean {
        val obj = other as? CollectionInfo ?: return false

        // Only collection and playCount are compared. Hashing on id still agrees with this, since
        // equal collections share an id.
        return collection == obj.collection && playCount == obj.playCount
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
