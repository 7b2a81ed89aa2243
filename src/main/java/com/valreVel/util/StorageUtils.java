package com.valreVel.util;

import android.os.Environment;

import java.io.File;

/**
 * Shared storage location.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The primary shared ("external") storage directory. */
    public static File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
