/*
 * Lets Parcelable implementers skip describeContents, which always returns 0, meaning no special
 * objects such as file descriptors.
 */
package com.valreVel.cloudPlayer

import android.os.Parcelable

interface KParcelable : Parcelable {
    override fun describeContents(): Int { return 0 }
}
