/*
 * Embeds a Folder row with its sort order and depth; id reads the folder's id and throws when it
 * is null.
 */
package com.valreVel.db.models

import androidx.room.Embedded

class FolderInfo : BaseModel {
    @Embedded
    var folder = Folder(name = "")

    var sortOrder = 0

    var depth = 0

    /**
     * Only pinned == true gives 6, while false and null both give 2.
     */
    fun getSpan() = if (folder.pinned == true) 6 else 2

    override val id: Long get() = folder.id!!

    override fun equals(other: Any?): Boolean {
        val fi = other as? FolderInfo ?: return false
        return folder == fi.folder && sortOrder == fi.sortOrder && depth == fi.depth
    }

    override fun hashCode() = id.hashCode()
}
