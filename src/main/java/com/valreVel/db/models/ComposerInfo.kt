/*
 * Query result that embeds a Composer row's columns and adds song and album counts and a source
 * type; pinned and id read through to that composer, and id throws when the composer's id is null.
 */
package com.valreVel.db.models

import androidx.room.Embedded

class ComposerInfo : BaseModel, CloudModel {
    @Embedded
    var composer = Composer(name = "", sortName = "")

    override val pinned: Boolean? get() = composer.pinned

    var songCount = 0

    var albumCount = 0

    override var sourceType = 0

    override val id: Long get() = composer.id!!

    override fun equals(other: Any?): Boolean {
        val composerInfo = other as? ComposerInfo ?: return false
        return composer == composerInfo.composer &&
            songCount == composerInfo.songCount &&
            albumCount == composerInfo.albumCount &&
            sourceType == composerInfo.sourceType
    }

    /**
     * Hashes only the id, which agrees with equals because equal objects share a composer and so
     * an id.
     */
    override fun hashCode() = id.hashCode()
}
