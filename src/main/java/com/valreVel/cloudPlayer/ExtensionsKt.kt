/*
 * Holds small extensions: a file readability test, centered toasts, a nullable Parcelable
 * encoding, an IntArray swap, a builder for SQL WHERE clauses, and factories for Parcelable
 * creators.
 */
@file:JvmName("ExtensionsKt")

package com.valreVel.cloudPlayer

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.widget.Toast
import java.io.File

fun File.isFileReadable(): Boolean {
    // A file that exists and is readable but has zero length still counts as not readable.
    return exists() && canRead() && length() > 0L
}

fun Context.showToast(message: CharSequence, duration: Int) {
    val toast = Toast.makeText(this, message, duration)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

fun Context.showLongToast(message: CharSequence) {
    showToast(message, Toast.LENGTH_LONG)
}

inline fun <reified T : Parcelable> Parcel.readNullableParcelable(c: Parcelable.Creator<T>): T? {
    // A leading int flag marks whether a value follows. It must pair with writeNullableParcelable,
    // which writes 1 and then the value, or only 0.
    return if (readInt() != 0) {
        c.createFromParcel(this)
    } else {
        null
    }
}

fun Parcel.writeNullableParcelable(value: Parcelable?, parcelableFlags: Int) {
    if (value != null) {
        writeInt(1)
        value.writeToParcel(this, parcelableFlags)
    } else {
        writeInt(0)
    }
}

/**
 * Indexes out of range throw ArrayIndexOutOfBoundsException, and equal indexes leave the array
 * unchanged.
 */
fun IntArray.swapElements(index1: Int, index2: Int) {
    val tmp = this[index1]
    this[index1] = this[index2]
    this[index2] = tmp
}

// Starts a SQL selection with WHERE, later conditions are joined with AND
fun StringBuilder.appendCondition(condition: String) {
    // Appending "a=1" to an empty builder gives " WHERE a=1", and then "b=2" gives " WHERE a=1 AND
    // b=2". If the builder already holds other text, the first condition gets AND.
    append(if (isEmpty()) " WHERE " else " AND ")
    append(condition)
}

inline fun <reified T> parcelableCreator(crossinline create: (Parcel) -> T) =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = create(source)

        // The type is reified so that arrayOfNulls can build a typed array of T.
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }

inline fun <reified T : Any> parcelableClassLoaderCreator(crossinline create: (Parcel, ClassLoader) -> T) =
    object : Parcelable.ClassLoaderCreator<T> {
        override fun createFromParcel(source: Parcel): T {
            // The one-argument form uses T's own class loader and throws if that loader is null.
            val classLoader = T::class.java.classLoader!!
            return createFromParcel(source, classLoader)
        }

        override fun createFromParcel(source: Parcel, loader: ClassLoader): T = create(source, loader)

        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
