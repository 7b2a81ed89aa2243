/*
 * Declares the raw-query reads and the replace-on-conflict insert that entity DAOs share, with the
 * entity type given as T.
 */
package com.valreVel.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface BaseDao<T> {
    @RawQuery
    fun queryForList(query:SupportSQLiteQuery):List<String>

    @RawQuery
    fun queryForItems(query: SupportSQLiteQuery):List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert (type:T):Long
}
