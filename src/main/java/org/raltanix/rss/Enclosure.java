package org.raltanix.rss;

import android.net.Uri;

/**
 * The media file of an item: its address, MIME type and length in bytes.
 */
public class Enclosure {

    private final Uri url;
    private final String mimeType;
    private final long length;

    public Enclosure(Uri url, String mimeType, long length) {
        this.url = url;
        this.mimeType = mimeType;
        this.length = length;
    }

    public Uri getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getLength() {
        return length;
    }
}
