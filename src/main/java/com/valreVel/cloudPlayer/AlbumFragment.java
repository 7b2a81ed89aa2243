package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaStore;

/**
 * The songs of one album, optionally narrowed to a genre or a composer (-1 for none), titled
 * with the album's name. Its menu opens the artwork picker for the album.
 */
public class AlbumFragment extends SongsFragment {

    private static final int MENU_ARTWORK = 0x5ea4c7;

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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.add(Menu.NONE, MENU_ARTWORK, Menu.NONE, R.string.menu_choose_artwork);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ARTWORK) {
            startActivity(ArtworkPickerActivity.createIntent(requireContext(), NGMediaStore.Album.albumUri, new Long[]{getLongArg("AlbumId", -1)}));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
