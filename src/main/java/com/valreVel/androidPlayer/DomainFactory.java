package com.valreVel.androidPlayer;

import android.net.Uri;
import android.util.Log;

/**
 * Makes the domain of a type. Podcast, radio and Magic Radio items are not served by this build's
 * providers, so those types give null and the service falls back to the library.
 */
public class DomainFactory {
    private static final String TAG = "DomainFactory";

    public static MediaDomain create(MediaPlaybackService service, MediaDomain.Type type, DomainListener listener) {
        switch (type) {
            case DtMedia:
                return new LibraryDomain(service);
            default:
                Log.w(TAG, "no domain for " + type);
                return null;
        }
    }

    /**
     * Opens an outside URI as its own domain and hands it to the listener.
     */
    public static void openUri(MediaPlaybackService service, Uri uri, DomainListener domainListener, UriListener uriListener) {
        if (uri == null) {
            uriListener.onUriFailed(uri);
            return;
        }
        uriListener.onUriLoaded(new ExternalDomain(service, uri), new long[] { 0 });
    }
}
