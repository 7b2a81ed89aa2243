package com.valreVel.androidPlayer;

import android.net.Uri;

/**
 * Told when an outside URI has been opened as a domain with the given items, or failed.
 */
public interface UriListener {
    void onUriLoaded(MediaDomain domain, long[] ids);
    void onUriFailed(Uri uri);
}
