/*
 * Loads the bundled native libraries through Media3's LibraryLoader in array order, and records
 * the link error that stopped loading so callers can report it. isLoaded asks the loader whether
 * loading succeeded.
 */
package com.valreVel.media;

import androidx.media3.common.util.LibraryLoader;

public final class Native {

    /**
     * LibraryLoader loads these names in array order, so reordering them changes which library is
     * loaded first.
     */
    public static final String[] LIBRARY_NAMES = new String[]{
            "c++_shared",
            "crypto_cp",
            "ssl_cp",
            "openmpt_cp",

            "avutil_cp",
            "swscale_cp",
            "swresample_cp",
            "avcodec_cp",
            "avformat_cp",
            "avfilter_cp",

            "mediaksjni_cp",
    };

    /**
     * Stays null until a library fails to load, and keeps only the most recent failure.
     */
    private static UnsatisfiedLinkError loadError;

    public static final LibraryLoader LOADER = new LibraryLoader(LIBRARY_NAMES) {
        @Override
        protected void loadLibrary(String name) {
            try {
                System.loadLibrary(name);
            } catch (UnsatisfiedLinkError e) {
                loadError = e;
                // The error is rethrown after it is stored, so the loader still sees the failure
                // and reports the libraries as unavailable.
                throw e;
            }
        }
    };

    public static UnsatisfiedLinkError getLoadError() {
        return loadError;
    }

    public static boolean isLoaded() {
        return LOADER.isAvailable();
    }
}
