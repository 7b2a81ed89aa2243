package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's song catalog item (the client is not served): a(title)
 * and b(artist) name the song, a(key, value) sets a number (play_count, rating).
 */
public class o extends d {
    public o(String itemId) {
        super(itemId);
    }

    public void a(String songName) {
        put("song_name", songName);
    }

    public void b(String artistName) {
        put("artist_name", artistName);
    }

    public void a(String key, int value) {
        put(key, value);
    }
}
