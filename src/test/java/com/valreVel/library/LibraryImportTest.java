package com.valreVel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.start.Launcher;
import com.valreVel.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's tagged media (src/test/resources/media) imported at the program's start and browsed on its screens. */
@RunWith(RobolectricTestRunner.class)
public class LibraryImportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importListsTheMediaOnEachScreen() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        assertEquals("Albums (2)", String.valueOf(home.getTitle()));
        assertTrue(Library.text(home).containsAll(Arrays.asList("City Lights", "Northern Songs")));
        // Empty.mp3 and Broken.mp3 are skipped; the files after them are still imported.
        expect(Library.open(home, R.id.nav_songs), "Songs (4)", "Blue Hour", "First Light", "Last Train", "River Road");
        expect(Library.open(home, R.id.nav_artists), "Artists (2)", "Anna Berg", "Kai Holm");
        expect(Library.open(home, R.id.nav_genres), "Genres (2)", "Folk", "1 album (3 songs)", "Jazz", "1 album (1 song)");
        expect(Library.open(home, R.id.nav_composers), "Composers (3)", "Jon Lind", "1 album (2 songs)", "Mia Sand", "Kai Holm");
        expect(Library.open(home, R.id.nav_folders), "Folders", "Movies", "Music");
        expect(Library.open(home, R.id.nav_videos), "Videos (1)", "Test Clip");
        List<String> songs = Library.text(Library.open(home, R.id.nav_songs));
        assertFalse(songs.toString(), songs.contains("Empty") || songs.contains("Broken"));
    }

    @Test
    public void openingAnAlbumListsItsTracks() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        FragmentActivity album = Library.click(home, "Northern Songs");
        List<String> text = Library.text(album);
        // The album's page lists its tracks (by title unless another sort is chosen) under the album's name.
        assertEquals("Northern Songs", String.valueOf(album.getTitle()));
        assertTrue(text.toString(), text.containsAll(Arrays.asList("First Light", "River Road", "Last Train")));
        assertFalse(text.contains("Blue Hour"));
    }

    @Test
    public void searchNarrowsTheSongs() throws Exception {
        BasePlayerActivity songs = (BasePlayerActivity) Library.open((BasePlayerActivity) Library.start(app), R.id.nav_songs);
        songs.searchView.setQuery("river", true);
        Library.awaitImport();
        List<String> text = Library.text(songs);
        assertTrue(text.contains("River Road"));
        assertFalse(text.contains("First Light") || text.contains("Blue Hour"));
    }

    @Test
    public void searchForTheLocalSourceListsTheDeviceSongs() throws Exception {
        BasePlayerActivity songs = (BasePlayerActivity) Library.open((BasePlayerActivity) Library.start(app), R.id.nav_songs);
        songs.searchView.setQuery("src:local", true);
        Library.awaitImport();
        assertEquals("Songs (4)", String.valueOf(songs.getTitle()));
        List<String> text = Library.text(songs);
        assertTrue(text.toString(), text.containsAll(Arrays.asList("Blue Hour", "First Light", "Last Train", "River Road")));
        // the letters for the fast scroller are read for it too; the screen then keeps following the search
        songs.searchView.setQuery("river", true);
        Library.awaitImport();
        assertEquals("Songs (1)", String.valueOf(songs.getTitle()));
    }

    @Test
    public void pickedSongReturnsItsUriAndTitle() throws Exception {
        Library.start(app);
        FragmentActivity picker = Launcher.start(app, new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/audio"));
        Library.awaitImport();
        Library.click(picker, "River Road");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("River Road", result.getStringExtra(Intent.EXTRA_TITLE));
        long id = MediaLibraryService.Companion.findMediaIdByLocalPath(app, new File(Library.music(), "Northern Songs/02 River Road.mp3").getPath());
        assertEquals(NGMediaStore.Media.buildMediaUri(id), result.getData());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void devicePlaylistIsImportedAndExportedAtTheNextStart() throws Exception {
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        FragmentActivity playlists = Library.open(home, R.id.nav_playlists);
        assertTrue(Library.text(playlists).contains("Road Trip"));
        FragmentActivity playlist = Library.click(playlists, "Road Trip");
        List<String> text = Library.text(playlist);
        assertTrue(text.toString(), text.indexOf("River Road") != -1 && text.indexOf("River Road") < text.indexOf("Blue Hour"));
        // The next start's import (an existing database) exports the playlists as M3U files.
        MediaLibraryService.Companion.startImport(app, false);
        Library.awaitImport();
        List<String> m3u = Files.readAllLines(new File(NGMediaProviderUtil.getPlaylistExportDir(app), "Road Trip.m3u").toPath());
        assertEquals("#EXTM3U", m3u.get(0));
        assertTrue(m3u.toString(), m3u.contains(new File(Library.music(), "Northern Songs/02 River Road.mp3").getPath()));
        assertTrue(m3u.toString(), m3u.contains(new File(Library.music(), "City Lights/Blue Hour.flac").getPath()));
    }

    @Test
    public void songFileOpensThroughTheProvider() throws Exception {
        Library.start(app);
        File file = new File(Library.music(), "Northern Songs/02 River Road.mp3");
        android.net.Uri uri = NGMediaStore.Media.buildMediaUri(MediaLibraryService.Companion.findMediaIdByLocalPath(app, file.getPath()));
        try (android.content.res.AssetFileDescriptor fd = app.getContentResolver().openTypedAssetFileDescriptor(uri, "audio/*", null);
             java.io.FileInputStream in = fd.createInputStream()) {
            org.junit.Assert.assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void theStartSeedsTheAirSyncDatabaseWhoseRatingsTheNextScanTakes() throws Exception {
        Library.start(app);
        // The start seeded the (empty) AirSync database; the desktop's sync then writes a track's rating and plays.
        File airSync = new File(FileUtils.getValreVelDir(app), "valreVel/MediaDatabase.sqlite3");
        File song = new File(Library.music(), "Northern Songs/02 River Road.mp3");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(airSync.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("Type", 2);
        values.put("Location", song.getPath());
        values.put("Rating", 80);
        values.put("PlayCount", 3);
        values.put("ModificationDate", NGMediaProviderUtil.formatDate(System.currentTimeMillis()));
        assertTrue(db.insert("Media", null, values) != -1);
        db.close();

        // The next start's scan takes them into the library (ratings 0-100 there, 0-5 here).
        MediaLibraryService.Companion.startImport(app, false);
        Library.awaitImport();
        long id = MediaLibraryService.Companion.findMediaIdByLocalPath(app, song.getPath());
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.buildMediaUri(id), new String[] {"UserRating", "PlayCount"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(4, c.getInt(0));
            assertEquals(3, c.getInt(1));
        }
    }

    @Test
    public void anUntaggedSongIsTitledByItsFileNameLessTheExtension() throws Exception {
        // A song file without tags, whose name holds dots.
        File song = new File(Library.music(), "Live.At.Home.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), Library.untaggedMp3());
        BasePlayerActivity home = (BasePlayerActivity) Library.start(app);
        List<String> songs = Library.text(Library.open(home, R.id.nav_songs));
        assertTrue(songs.toString(), songs.contains("Live.At.Home"));
    }

    @Test
    public void aRatingGivenHereDoesNotHideTheDesktopsEarlierSync() throws Exception {
        Library.start(app);
        File airSync = new File(FileUtils.getValreVelDir(app), "valreVel/MediaDatabase.sqlite3");
        File river = new File(Library.music(), "Northern Songs/02 River Road.mp3");
        File first = new File(Library.music(), "Northern Songs/01 First Light.mp3");
        // The desktop's first sync: the next start's scan takes River Road's rating.
        desktopSync(airSync, river, 80, 3);
        MediaLibraryService.Companion.startImport(app, false);
        Library.awaitImport();
        // The desktop syncs again (a later second): First Light rated and played.
        Thread.sleep(1100);
        desktopSync(airSync, first, 60, 2);
        // Before the next scan the user rates River Road here; the rating goes into the AirSync database.
        long riverId = MediaLibraryService.Companion.findMediaIdByLocalPath(app, river.getPath());
        ContentValues rating = new ContentValues();
        rating.put("UserRating", 5);
        assertEquals(1, app.getContentResolver().update(NGMediaStore.Media.buildMediaUri(riverId), rating, null, null));
        Library.awaitImport();

        // The next start's scan still takes the desktop's First Light rating.
        MediaLibraryService.Companion.startImport(app, false);
        Library.awaitImport();
        long firstId = MediaLibraryService.Companion.findMediaIdByLocalPath(app, first.getPath());
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.buildMediaUri(firstId), new String[] {"UserRating", "PlayCount"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(0));
            assertEquals(2, c.getInt(1));
        }
    }

    /** The desktop's AirSync writes a track's rating (0-100) and plays into the database, stamped now. */
    private static void desktopSync(File airSync, File song, int rating, int plays) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(airSync.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            ContentValues values = new ContentValues();
            values.put("Type", 2);
            values.put("Location", song.getPath());
            values.put("Rating", rating);
            values.put("PlayCount", plays);
            values.put("ModificationDate", NGMediaProviderUtil.formatDate(System.currentTimeMillis()));
            assertTrue(db.insert("Media", null, values) != -1);
        } finally {
            db.close();
        }
    }

    private static void expect(FragmentActivity screen, String title, String... rows) {
        assertEquals(title, String.valueOf(screen.getTitle()));
        List<String> text = Library.text(screen);
        assertTrue(screen.getClass().getSimpleName() + " " + text, text.containsAll(Arrays.asList(rows)));
    }
}
