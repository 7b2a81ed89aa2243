/*
 * Declares collection media queries and a default method that reorders one entry by rewriting the
 * play orders of the entries between two positions.
 */
package com.valreVel.db.dao

import androidx.room.Dao
import com.valreVel.db.models.CollectionMedia
import com.valreVel.db.models.MediaStats

@Dao
interface CollectionMediaDao : BaseDao<CollectionMedia> {
    fun updatePlayOrder(id: Long, playOrder: Int): Int

    fun getArtworkPaths(collectionId: Long): List<String>

    fun getOrderedEntryIds(collectionId: Long): List<Long>

    fun getStats(collectionId: Long): MediaStats

    /**
     * Positions index the getOrderedEntryIds list, so out-of-range values throw. Moving 1 to 3
     * gives the moved entry order 3, and the entries at 2 and 3 orders 1 and 2.
     */
    fun moveItem(collectionId: Long, fromPosition: Int, toPosition: Int) {
        val ids = getOrderedEntryIds(collectionId)
        updatePlayOrder(ids[fromPosition], toPosition)
        if (toPosition > fromPosition) {
            for (i in fromPosition + 1..toPosition)
                updatePlayOrder(ids[i], i - 1)
        } else if (toPosition < fromPosition) {
            for (i in fromPosition - 1 downTo toPosition)
                updatePlayOrder(ids[i], i + 1)
        }
    }
}
