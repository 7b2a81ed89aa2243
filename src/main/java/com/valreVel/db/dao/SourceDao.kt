/*
 * Declares Room queries over the Sources table: finding a source id by type, optionally with its
 * Info string, and deleting a source by id.
 */
package com.valreVel.db.dao

import androidx.room.Dao
import androidx.room.Query

import com.valreVel.db.models.Source

@Dao
interface SourceDao : BaseDao<Source> {

    @Query("SELECT _id FROM Sources WHERE Type=:type")
    fun findIdByType(type: Int): Long?

    @Query("SELECT _id FROM Sources WHERE Type=:type AND Info=:info")
    fun findIdByTypeAndInfo(type: Int, info: String): Long?

    @Query("DELETE FROM Sources WHERE _id=:sourceId")
    fun deleteSource(sourceId: Long): Int
}
