/*
 * Gives implementing models a non-null Long id.
 */
package com.valreVel.db.models

interface BaseModel {
    val id : Long
}
