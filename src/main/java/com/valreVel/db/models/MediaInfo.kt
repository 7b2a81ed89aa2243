/*
 * Media row record with optional bit flags.
 */
package com.valreVel.db.models

data class MediaInfo(val id: Long, val type: Int, val signature: String, val localPath: String?, val albumId: Long, val flags: Long?) {
    fun hasFlags(chkFlags: Long): Boolean {
        flags?.let {
            // Every chkFlags bit must be set; null flags yield false.
            return (flags and chkFlags) == chkFlags
        }
        return false
    }
}
