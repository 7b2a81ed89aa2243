package com.valreVel.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.androidPlayer.ArtistsActivity;
import com.valreVel.androidPlayer.R;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.older.OldStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The older artists screen, started from its intents, lists the library's artists and one artist's albums. */
@RunWith(RobolectricTestRunner.class)
public class ArtistsScreenTest {

    @Test
    public void pickArtistListsTheLibrarysArtists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/artistalbum");
        ArtistsActivity artists = OldStart.<ArtistsActivity>activity(app, pick).get();
        Lists.await(() -> Lists.text(artists).contains("Kai Holm"));
        List<String> shown = Lists.text(artists);
        assertTrue(shown.toString(), shown.contains("Anna Berg"));
        assertTrue(shown.toString(), shown.contains("Anna Berg feat. Tom Ek"));
        assertTrue(shown.toString(), shown.contains("Kai Holm"));
    }

    @Test
    public void oneArtistsAlbumsFollowTheAllSongsRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        long annaBerg = -1;
        try (Cursor c = app.getContentResolver().query(DtMediaStore.Artist.CONTENT_URI, new String[] {"_id"}, "Name=?", new String[] {"Anna Berg"}, null)) {
            assertTrue(c.moveToFirst());
            annaBerg = c.getLong(0);
        }
        ArtistsActivity artist = OldStart.<ArtistsActivity>activity(app, ArtistsActivity.createIntent(app, annaBerg, "Anna Berg")).get();
        Lists.await(() -> Lists.text(artist).contains("Northern Songs"));
        List<String> shown = Lists.text(artist);
        // the "all songs" row comes first, then the artist's only album; the other artist's album is not listed
        int all = shown.indexOf(app.getString(R.string.view_all));
        assertTrue(shown.toString(), all >= 0 && all < shown.indexOf("Northern Songs"));
        assertFalse(shown.toString(), shown.contains("City Lights"));
        assertEquals("Anna Berg", String.valueOf(artist.getTitle()));
    }

    @Test
    public void drillsDownFromArtistToAlbumToSongsAndBackUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        ArtistsActivity artists = OldStart.<ArtistsActivity>activity(app, new Intent(app, ArtistsActivity.class)).get();
        Lists.await(() -> Lists.text(artists).contains("Kai Holm"));
        Lists.clickRow(artists, "Kai Holm");
        Lists.await(() -> Lists.text(artists).contains("City Lights"));
        assertEquals("Kai Holm", String.valueOf(artists.getTitle()));
        Lists.clickRow(artists, "City Lights");
        Lists.await(() -> Lists.text(artists).contains("Blue Hour"));
        assertEquals("City Lights", String.valueOf(artists.getTitle()));
        // back steps up one level at a time: the artist's albums, then all artists
        artists.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        Lists.await(() -> Lists.text(artists).contains("City Lights") && !Lists.text(artists).contains("Blue Hour"));
        artists.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        Lists.await(() -> Lists.text(artists).contains("Anna Berg"));
        assertFalse(artists.isFinishing());
    }

    @Test
    public void closedAlbumListEndsItsArtworkThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        java.util.function.LongSupplier workers = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "thumbnail worker".equals(t.getName())).count();
        long before = workers.getAsLong();
        org.robolectric.android.controller.ActivityController<ArtistsActivity> screen = OldStart.activity(app, new Intent(app, ArtistsActivity.class));
        Lists.await(() -> Lists.text(screen.get()).contains("Kai Holm"));
        Lists.clickRow(screen.get(), "Kai Holm");
        Lists.await(() -> Lists.text(screen.get()).contains("City Lights"));
        screen.pause().stop().destroy();
        Lists.await(() -> workers.getAsLong() == before);
        assertEquals(before, workers.getAsLong());
    }

    @Test
    public void pickedArtistGoesBackToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/artistalbum");
        ArtistsActivity artists = OldStart.<ArtistsActivity>activity(app, pick).get();
        Lists.await(() -> Lists.text(artists).contains("Kai Holm"));
        Lists.clickRow(artists, "Kai Holm");
        assertTrue(artists.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(artists).getResultCode());
        assertEquals("Kai Holm", org.robolectric.Shadows.shadowOf(artists).getResultIntent().getStringExtra("ArtistName"));
    }

    @Test
    public void typingFiltersTheArtists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        ArtistsActivity artists = OldStart.<ArtistsActivity>activity(app, new Intent(app, ArtistsActivity.class)).get();
        Lists.await(() -> Lists.text(artists).contains("Kai Holm"));
        // each typed word must occur in the name: "berg tom" leaves the one artist that has both
        Lists.list(artists.getWindow().getDecorView()).setFilterText("berg tom");
        Lists.await(() -> !Lists.text(artists).contains("Kai Holm"));
        List<String> shown = Lists.text(artists);
        assertTrue(shown.toString(), shown.contains("Anna Berg feat. Tom Ek"));
        assertFalse(shown.toString(), shown.contains("Anna Berg"));
        assertFalse(shown.toString(), shown.contains("Kai Holm"));
    }
}
