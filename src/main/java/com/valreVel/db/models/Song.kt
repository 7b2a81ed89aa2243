/*
 * Room-mapped song row whose annotations fix the column names; it implements MediaBaseModel for
 * id, local path, source type and pinned state.
 */
package com.valreVel.db.models

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

/**
 * The id is supplied by the caller, not generated; resolvedSongId yields songId when set, so
 * songId null with id 7 gives 7.
 */
data class Song(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name="_id")
    override val id: Long,

    @ColumnInfo(name="local_path")
    override val localPath: String?,

    @ColumnInfo(name = "file_name")
    val fileName: String?,

    val size: Long?,

    @ColumnInfo(name = "title")
    val title: String,

    @ColumnInfo(name = "artist_name")
    val artistName: String?,

    @ColumnInfo(name = "artwork_path")
    val artworkPath: String?,

    @ColumnInfo(name = "artwork_date_modified")
    val artworkDateModified: Long?,

    @ColumnInfo(name="source_type")
    override val sourceType: Int,

    override val pinned: Boolean?,

    @ColumnInfo(name = "song_id")
    val songId: Long?
) : MediaBaseModel {

    // Falls back to the row id when no song id is set
    val resolvedSongId: Long get() = songId ?: id
}
