package com.valreVel.older;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.db.MediaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The older playback service keeps where a song was left (LastPlayPosition) when the user skips it. */
@RunWith(RobolectricTestRunner.class)
public class SkippedSongPositionTest {

    private static final String CMD = "com.valreVel.androidPlayer.musicservicecommand";

    /** Stored within a moment of the skip, not only when the next song's play is counted (5 s on). */
    @Test
    public void nextStoresWhereTheSkippedSongWasLeftAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Older.runLibraryService(app);
        Older.addAlbum(app, "Northern Songs", "The Lanterns", new String[][] {
                {"First Light", "src/test/resources/media/Music/Northern Songs/01 First Light.mp3"},
                {"River Road", "src/test/resources/media/Music/Northern Songs/02 River Road.mp3"}});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000_000_000, 0));

        MediaPlaybackService service = Older.<MediaPlaybackService>startService(app, new Intent(CMD + ".play")).get();
        String first = service.getCurrentTitle();
        assertNull(lastPlayPosition(app, first));

        app.sendBroadcast(new Intent(CMD).putExtra("command", "next"));
        Older.idle();
        assertNotEquals(first, service.getCurrentTitle());
        long end = System.currentTimeMillis() + 3000;
        while (lastPlayPosition(app, first) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(lastPlayPosition(app, first));
    }

    private static Long lastPlayPosition(Application app, String title) {
        try (Cursor c = MediaDatabase.Companion.get(app).getOpenHelper().getReadableDatabase()
                .query("SELECT LastPlayPosition FROM Media WHERE Title = ?", new Object[] {title})) {
            assertTrue(c.moveToFirst());
            return c.isNull(0) ? null : c.getLong(0);
        }
    }
}
