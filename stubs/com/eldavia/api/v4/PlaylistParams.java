package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's playlist parameters (the client is not served): the
 * playlist types, sent as the "type" parameter.
 */
public class PlaylistParams extends j {

    public enum PlaylistType {
        ARTIST("artist"),
        ARTIST_RADIO("artist-radio"),
        ARTIST_DESCRIPTION("artist-description"),
        SONG_RADIO("song-radio"),
        GENRE_RADIO("genre-radio"),
        CATALOG("catalog"),
        CATALOG_RADIO("catalog-radio");

        private final String value;

        PlaylistType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
