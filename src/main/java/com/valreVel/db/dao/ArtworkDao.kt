package com.valreVel.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.valreVel.db.models.Artwork
import com.valreVel.db.models.ItemLocalPath

@Dao
interface ArtworkDao : BaseDao<Artwork> {
    /**
     * Delete by artwork id
     */
    @Query("DELETE FROM Artworks WHERE _id = :id")
    fun deleteById(id: Long): Int

    /**
     * Delete artworks by ids
     */
    fun deleteByIds(ids: List<Long>): Int {
        // Issues one DELETE per id, with nothing here grouping them in a transaction. An empty
        // list returns 0, and a duplicate id adds 0 the second time.
        var deleted = 0
        for (id in ids) {
            deleted += deleteById(id)
        }
        return deleted
    }

    /**
     * Get an artwork id given a localPath
     */
    @Query("SELECT _id FROM Artworks WHERE LocalPath=:localPath")
    fun getIdByLocalPath(localPath: String): Long?

    /**
     * Update the signature, date added and vibrant color for an existing artwork (by _id)
     */
    @Query("UPDATE Artworks SET Signature=:signature, DateAdded=:dateModified, " +
           "VibrantColor=:vibrantColor WHERE _id=:artworkId")
    /**
     * dateModified is written into the DateAdded column. A null vibrantColor stores NULL, and 0 is
     * returned when artworkId matches no row.
     */
    fun updateDateAndColor(artworkId: Long, dateModified: Long, signature: String?,
                           vibrantColor: Int?): Int

    /**
     * Get all artwork
     */
    @Query("SELECT * FROM Artworks")
    fun getAll(): List<ItemLocalPath>

    /**
     * Get an artwork id given an artwork signature
     */
    @Query("SELECT _id FROM Artworks WHERE Signature=:signature")
    fun getIdBySignature(signature: String): Long?
}
