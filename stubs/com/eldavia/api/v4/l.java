package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's track images (the client is not served): a() gives the
 * release image's URL.
 */
public class l extends h {
    l(String id, String catalog, String foreignId, String releaseImage) {
        super(id, catalog, foreignId, releaseImage);
    }

    public String a() {
        return releaseImage;
    }
}
