/*
 * Room type converters that store a Date as its epoch-millisecond Long and rebuild it, passing
 * null through both ways.
 */
package com.valreVel.db

import androidx.room.TypeConverter
import java.util.Date

object Converters {
    @TypeConverter
    @JvmStatic
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    @JvmStatic
    fun timestampToDate(value: Long?): Date? {
        return value?.let { Date(it) }
    }
}
