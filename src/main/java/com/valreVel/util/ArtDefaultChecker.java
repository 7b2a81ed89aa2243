package com.valreVel.util;

import java.net.URL;
import java.net.URLConnection;

/**
 * Recognises the generic "no cover" picture that the 7digital image server answers with when it
 * has no artwork for a release.
 */
public final class ArtDefaultChecker {

    /** Path part of the 7digital default cover. */
    private static final String DEFAULT_ART_MARKER = "/00/000/000/";

    private ArtDefaultChecker() {
    }

    /**
     * True when artUrl itself names the default cover, or when the connection (already opened, so
     * redirects have been followed) was sent on to another address, which the server does for
     * missing artwork.
     */
    public static boolean isDefault(String artUrl, URLConnection conn) {
        if (artUrl != null && artUrl.contains(DEFAULT_ART_MARKER)) {
            return true;
        }
        if (conn == null) {
            return false;
        }
        URL finalUrl = conn.getURL();
        if (finalUrl == null) {
            return false;
        }
        String finalString = finalUrl.toString();
        return finalString.contains(DEFAULT_ART_MARKER) || NetworkUtils.isRedirected(artUrl, conn);
    }
}
