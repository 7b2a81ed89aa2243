/*
 * Mutable Room-mapped video row implementing MediaBaseModel for id, local path, source type and
 * pinned state.
 */
package com.valreVel.db.models

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

/**
 * The caller supplies the id; duration and artwork path are nullable.
 */
data class Video (
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name="_id")
    override var id: Long,

    @ColumnInfo(name="local_path")
    override var localPath: String?,

    @ColumnInfo(name = "title")
    var title: String,

    var duration: Long?,

    @ColumnInfo(name = "artwork_path")
    var artworkPath: String?,

    @ColumnInfo(name="source_type")
    override var sourceType: Int,

    override var pinned: Boolean?
) : MediaBaseModel
