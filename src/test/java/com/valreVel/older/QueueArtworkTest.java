package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Intent;

import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.db.MediaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The older playback service's track broadcast names the artwork of the tracks before and after the current one. */
@RunWith(RobolectricTestRunner.class)
public class QueueArtworkTest {

    private static final String CMD = "com.valreVel.androidPlayer.musicservicecommand";

    @Test
    public void trackChangeNamesTheArtworkOfTheTracksBeforeAndAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Older.runLibraryService(app);
        Older.addAlbum(app, "Northern Songs", "The Lanterns", new String[][] {
                {"First Light", "src/test/resources/media/Music/Northern Songs/01 First Light.mp3"},
                {"River Road", "src/test/resources/media/Music/Northern Songs/02 River Road.mp3"}});
        Older.addAlbum(app, "City Lights", "Kai Holm", new String[][] {{"Blue Hour", "src/test/resources/media/Music/City Lights/Blue Hour.flac"}});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000_000_000, 0));
        // the playlist "Mix": First Light, Blue Hour, River Road (the middle one from another album)
        MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Collections (Name, SortName, Type, DateAdded, DateModified) VALUES ('Mix', 'mix', 0, 1, 1)");
        MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Collection_Media (CollectionId, Signature, PlayOrder) VALUES (1, 'sig-First Light', 0), (1, 'sig-Blue Hour', 1), (1, 'sig-River Road', 2)");
        Older.Broadcasts meta = new Older.Broadcasts(app, "com.valreVel.androidPlayer.metachanged");

        MediaPlaybackService service = Older.<MediaPlaybackService>startService(app, new Intent(CMD + ".startplaylist").putExtra("playlist", 1L)).get();
        assertEquals("First Light", service.getCurrentTitle());
        String northernSongs = meta.last().getStringExtra("art_key_str");

        // next: Blue Hour plays, and the tracks on either side of it are Northern Songs'
        app.sendBroadcast(new Intent(CMD).putExtra("command", "next"));
        Older.idle();
        Intent changed = meta.last();
        assertEquals("Blue Hour", changed.getStringExtra("track"));
        assertNotEquals(northernSongs, changed.getStringExtra("art_key_str"));
        assertEquals(northernSongs, changed.getStringExtra("prev_art_key_str"));
        assertEquals(northernSongs, changed.getStringExtra("next_art_key_str"));
    }
}
