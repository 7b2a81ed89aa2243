package com.valreVel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.SettingsUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing the library: album or track artists, the folder tree, device playlists imported from the playlists menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void artistsScreenSwitchesFromAlbumArtistsToTrackArtists() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        AppCompatActivity artists = (AppCompatActivity) Library.open(home, R.id.nav_artists);
        assertFalse(Library.text(artists).contains("Anna Berg feat. Tom Ek"));
        artists.getSupportActionBar().setSelectedNavigationItem(1);
        Library.awaitImport();
        List<String> text = Library.text(artists);
        assertTrue(text.toString(), text.containsAll(Arrays.asList("Anna Berg", "Anna Berg feat. Tom Ek", "Kai Holm")));
    }

    @Test
    public void reverseSortTurnsTheSongsAround() throws Exception {
        FragmentActivity songs = Library.open((BasePlayerActivity) Library.start(app), R.id.nav_songs);
        List<String> byTitle = Library.text(songs);
        assertTrue(byTitle.toString(), byTitle.indexOf("Blue Hour") < byTitle.indexOf("River Road"));
        shadowOf(songs).clickMenuItem(R.id.sort_reverse_sort);
        Library.awaitImport();
        List<String> reversed = Library.text(songs);
        assertTrue(reversed.toString(), reversed.indexOf("River Road") < reversed.indexOf("Blue Hour"));
    }

    @Test
    public void foldersOpenDownToTheirSongs() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        FragmentActivity folders = Library.open(home, R.id.nav_folders);
        Library.click(folders, "Music");
        List<String> music = Library.text(folders);
        assertTrue(music.toString(), music.containsAll(Arrays.asList("City Lights", "Northern Songs")));
        Library.click(folders, "Northern Songs");
        List<String> album = Library.text(folders);
        // A folder lists its files by name.
        assertTrue(album.toString(), album.containsAll(Arrays.asList("01 First Light.mp3", "02 River Road.mp3", "03 Last Train.mp3")));
        assertFalse(album.contains("Blue Hour.flac"));
    }

    @Test
    public void devicePlaylistImportedFromTheMenuOverwritesTheOneOfItsName() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        // The user adds a track to the device's playlist after the start's import.
        File m3u = new File(Library.music(), "Road Trip.m3u");
        Files.write(m3u.toPath(), "Northern Songs/01 First Light.mp3\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        FragmentActivity playlists = Library.open(home, R.id.nav_playlists);
        shadowOf(playlists).clickMenuItem(R.id.import_playlists_menu_item);
        Library.awaitImport();
        ((DTAlertDialogFragment) playlists.getSupportFragmentManager().findFragmentByTag("ImportPlaylistsDialog")).onPositiveClicked();
        Library.awaitImport();
        ((DTAlertDialogFragment) playlists.getSupportFragmentManager().findFragmentByTag("PlaylistOverwriteDialog")).onPositiveClicked();
        Library.awaitImport();
        Thread.sleep(500);
        FragmentActivity again = Library.open(home, R.id.nav_playlists);
        assertEquals("Playlists (4)", String.valueOf(again.getTitle()));
        List<String> text = Library.text(Library.click(again, "Road Trip"));
        assertTrue(text.toString(), text.containsAll(Arrays.asList("Road Trip (3)", "River Road", "Blue Hour", "First Light")));
    }

    @Test
    public void aLongSongListShowsItsLastSongsWhenScrolledToTheEnd() throws Exception {
        // 170 more songs, more than the songs screen loads at first: untagged copies of an MP3
        // (its ID3 tag cut off), so each is a song of its own, titled by its file name.
        byte[] untagged = Library.untaggedMp3();
        File takes = new File(Library.music(), "Takes");
        takes.mkdirs();
        for (int i = 1; i <= 170; i++) {
            Files.write(new File(takes, String.format("Take %03d.mp3", i)).toPath(), untagged);
        }
        FragmentActivity songs = Library.open((BasePlayerActivity) Library.start(app), R.id.nav_songs);
        RecyclerView list = songs.findViewById(R.id.recycler_view);
        assertEquals(174, list.getAdapter().getItemCount());

        // By title the last song is Take 170.
        list.scrollToPosition(173);
        List<String> text = Library.text(songs);
        for (long end = System.currentTimeMillis() + 20_000; !text.contains("Take 170") && System.currentTimeMillis() < end; ) {
            Library.awaitImport();
            text = Library.text(songs);
        }
        assertTrue(text.toString(), text.contains("Take 170"));
    }

    @Test
    public void inTheLightThemeAnAlbumWithoutArtworkIsNamedInBlack() throws Exception {
        // The user chose the light theme; the albums screen shows its grid. City Lights (2021) has no artwork.
        SettingsUtils.setAppTheme(app, "light");
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        assertEquals("Albums (2)", String.valueOf(home.getTitle()));
        android.widget.TextView title = textView(home.getWindow().getDecorView(), "City Lights");
        assertEquals(android.graphics.Color.BLACK, title.getCurrentTextColor());
        android.widget.TextView subtitle = ((android.view.View) title.getParent()).findViewById(R.id.line2);
        assertEquals(android.graphics.Color.BLACK, subtitle.getCurrentTextColor());
    }

    private static android.widget.TextView textView(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && text.contentEquals(((android.widget.TextView) v).getText())) {
            return (android.widget.TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.TextView found = textView(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
