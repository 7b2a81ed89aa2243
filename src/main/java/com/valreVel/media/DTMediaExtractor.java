/*
 * Gives Java access to a native media demuxer: the constructor creates the native instance,
 * setDataSource hands it a source, and track count, track formats, samples and seeking come
 * straight from native methods. setDataSource turns the Uri and optional header map into a path
 * string and a header block. Storage-provider document Uris are opened here and passed as a pipe
 * path to their descriptor, which stays open in fileDescriptor until release; finalize also calls
 * release.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class DTMediaExtractor {
    private static native void nativeInitialize();
    private native void nativeSetDataSource(String path, String headers);
    private native long nativeCreate();
    private native void nativeDispose();
    public native int getTrackCount();
    public native MediaFormat getTrackFormat(int i);
    public native boolean readSample(ByteBuffer dst, SampleInfo sampleInfo);

    public native void seekTo(long timeUs);
    
    static {
        if (Native.isLoaded()) {
            nativeInitialize();
        }
    }

    private long mNativeHandle = 0;
    public ParcelFileDescriptor fileDescriptor = null;

    public DTMediaExtractor() {
        nativeCreate();
    }

    public void release() {
        // Native disposal depends on mNativeHandle being nonzero; errors while closing the
        // descriptor are ignored, and the field is cleared either way.
        if (mNativeHandle != 0) {
            nativeDispose();
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (Exception e) {

            }
            fileDescriptor = null;
        }
    }

    public void setDataSource(Context context, Uri uri, Map headers) throws FileNotFoundException {
        String headersS = null;
        // A null or empty map passes null; otherwise each entry becomes a CRLF-ended line, e.g.
        // Range=bytes=0- gives "Range: bytes=0-\r\n".
        if (headers != null && headers.size() > 0) {
            StringBuilder headersSB = new StringBuilder();
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                headersSB.append(entry.getKey()).append(": ").append(entry.getValue())
                        .append("\r\n");
            }
            headersS = headersSB.toString();
        }
        // file Uris pass a plain filesystem path, and every other scheme passes the full Uri
        // string.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        if (path.startsWith("content://com.android.externalstorage.documents/document/")) {
            /* SAF (mostly internal storage, external sdcard) */
            if (fileDescriptor != null) {
                // Only one descriptor is held per extractor, so a second document source before
                // release is rejected.
                throw new IllegalStateException("setDataSource already called");
            }
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            path = "pipe:" + fileDescriptor.getFd();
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

    public static class SampleInfo {
        int index;
        long time;
        int flags;

        public int getIndex() {
            return index;
        }

        public long getTime() {
            return time;
        }

        public int getFlags() {
            return flags;
        }
    }
}
