package com.valreVel.cloudPlayer;

import android.os.Bundle;

/**
 * The songs of one album, optionally narrowed to a genre or a composer (-1 for none), titled
 * with the album's name.
 */
public class AlbumFragment extends SongsFragment {

    public void setAlbumArgs(long albumId, String albumName, String artworkUriString) {
        setAlbumArgs(albumId, -1, -1, albumName, artworkUriString);
    }

    public void setAlbumArgs(long albumId, long genreId, long composerId, String albumName, String artworkUriString) {
        setAlbumFilter(albumId, genreId, composerId);
        putStringArg("AlbumName", albumName);
        putStringArg("AlbumArtworkUri", artworkUriString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String albumName = getStringArg("AlbumName");
        if (albumName != null && getActivity() != null) {
            getActivity().setTitle(albumName);
        }
    }
}
