/*
 * Reads metadata values, frames and embedded pictures from media through a native retriever
 * instance. Before any source is set, setDataSource calls initIcu. If icu/icudt63l.dat is missing
 * under the preferred files directory, initIcu copies the bundled gresk asset there, then hands
 * that directory to native code. The static icuInitialized flag is set only when this runs without
 * an exception, so a failed attempt is retried on the next call and a successful one is not
 * repeated in the process. Source handling matches the extractor: headers are joined as CRLF
 * lines, file Uris become paths, and storage-provider documents are opened as a descriptor held
 * until release.
 */
package com.valreVel.media;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valreVel.util.FileUtils;
import com.valreVel.util.MiscUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DTMediaMetadataRetriever {
    private static native void nativeInitialize();
    private native void nativeSetDataSource(String path, String headers);
    private static native void nativeSetIcuDir(String icuDir);
    public native String extractMetadata(String key);
    private native long nativeCreate();
    private native void nativeDispose();
    public static boolean icuInitialized;
    
    static {
        if (Native.isLoaded()) {
            nativeInitialize();
        } else {
            // When the library did not load, the load error's stack trace is written to the crash
            // log instead of initializing.
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(Native.getLoadError()));
        }
        icuInitialized = false;
    }

    private long mNativeHandle = 0;
    public ParcelFileDescriptor fileDescriptor = null;

    public DTMediaMetadataRetriever() {
        nativeCreate();
    }
    
    public final void initIcu(Context context) {
        if (icuInitialized) {
            return;
        }
        InputStream is = null;
        try {
            File file = FileUtils.getPreferredFilesDir(context);
			file = new File(file, "icu");
            File icudat = new File(file, "icudt63l.dat");
			if (!icudat.exists()) {
				// mkdirs also returns false when the directory already exists, so this is only
				// logged and the copy is still attempted.
				if (!file.mkdirs()) {
					Log.e("DTMediaMetadataRetriever", "error creating icu directory");
				}
				is = context.getAssets().open("gresk");
                // A failed copy is only logged; the directory is still passed on and
                // icuInitialized is still set below.
                if (!FileUtils.copyToFile(is, icudat)) {
                    Log.e("DTMediaMetadataRetriever", "error copying icu data file to " + icudat.getPath());
                }
			}
			nativeSetIcuDir(file.getPath());
            icuInitialized = true;
        } catch (Exception e) {
            Log.e("DTMediaMetadataRetriever", "icu error", e);
        } finally {
            MiscUtils.closeStream(is);
        }
    }

    public void release() {
        if (mNativeHandle != 0) {
            nativeDispose();
        }
        // The descriptor is closed and cleared even when no native handle exists, so a later
        // document source can be opened.
        MiscUtils.closeDescriptor(fileDescriptor);
        fileDescriptor = null;
    }

    /**
     * Like release, but an error is only logged.
     */
    public void releaseSafely() {
        try {
            release();
        } catch (Exception e) {
            Log.e("DTMediaMetadataRetriever", "error releasing", e);
        }
    }

    public void setDataSource(Context context, Uri uri, Map headers) throws FileNotFoundException {
        // Runs before the source is set; after the first success it returns at once.
        initIcu(context);
        String headersS = null;
        if (headers != null && headers.size() > 0) {
            StringBuilder headersSB = new StringBuilder();
            Set<Map.Entry<String, String>> entries = (Set<Map.Entry<String, String>>) headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                headersSB.append(entry.getKey()).append(": ").append(entry.getValue())
                        .append("\r\n");
            }
            headersS = headersSB.toString();
        }
        String path = "file".equals(uri.getScheme()) ?
                uri.getPath() : uri.toString();
        if (path.startsWith("content://com.android.externalstorage.documents/document/")) {
            /* SAF (mostly internal storage, external sdcard) */
            if (fileDescriptor != null) {
                throw new IllegalStateException("setDataSource already called");
            }
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            // Locale.US keeps the descriptor number in ASCII digits whatever the device locale,
            // e.g. descriptor 42 gives "pipe:42".
            path = String.format(Locale.US, "pipe:%d", fileDescriptor.getFd());
        }
        nativeSetDataSource(path, headersS);
    }
    
    @Override
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
    
    public native byte[] getFrameAtTime(long timeUs);
    public native byte[] getEmbeddedPicture();
}
