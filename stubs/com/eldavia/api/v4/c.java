package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's artist catalog item (the client is not served): a(name)
 * sets the artist's name.
 */
public class c extends d {
    public c(String itemId) {
        super(itemId);
    }

    public void a(String artistName) {
        put("artist_name", artistName);
    }
}
