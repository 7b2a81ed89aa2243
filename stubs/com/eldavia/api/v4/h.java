package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's track (the client is not served): a song's entry in a
 * partner catalog (e.g. "7digital-US"), with its foreign id and release image.
 */
public class h {
    final String id;
    final String catalog;
    final String foreignId;
    final String releaseImage;

    protected h(String id, String catalog, String foreignId, String releaseImage) {
        this.id = id;
        this.catalog = catalog;
        this.foreignId = foreignId;
        this.releaseImage = releaseImage;
    }
}
