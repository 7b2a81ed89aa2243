package com.valreVel.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Storage card identity, file open modes and whole-file reads.
 */
public final class CardIdUtils {
    private static final String TAG = "CardIdUtils";

    private CardIdUtils() {
    }

    /**
     * Volume id of the card mounted at path, so a swapped card can be told from the one the saved
     * queue came from; -1 when it can't be read.
     */
    public static int getCardId(String path) {
        if (path == null) {
            return -1;
        }
        return FileUtils.getFatVolumeId(path);
    }

    /**
     * ParcelFileDescriptor mode bits for a ContentProvider open mode ("r", "w", "wt", "wa", "rw",
     * "rwt"). Any other mode throws, naming uri.
     */
    public static int getModeBits(Uri uri, String mode) throws FileNotFoundException {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
    }

    /** The whole content of file; null when it can't be read. */
    public static byte[] readBytes(File file) {
        if (file == null) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return StreamUtils.readAllBytes(fis);
        } catch (Exception e) {
            Log.e(TAG, "error reading " + file.getPath(), e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "file too large: " + file.getPath(), e);
            return null;
        } finally {
            MiscUtils.closeQuietly(fis);
        }
    }
}
