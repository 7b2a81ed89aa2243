package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.valreVel.androidPlayer.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Set;

/** The older playback service: its command intents and broadcasts over the library. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private static final String CMD = "com.valreVel.androidPlayer.musicservicecommand";
    private Application app;

    @Before
    public void library() {
        app = RuntimeEnvironment.getApplication();
        Older.runLibraryService(app);
        Older.addAlbum(app, "Northern Songs", "The Lanterns", new String[][] {
                {"First Light", "src/test/resources/media/Music/Northern Songs/01 First Light.mp3"},
                {"River Road", "src/test/resources/media/Music/Northern Songs/02 River Road.mp3"}});
        // Robolectric's player knows no media by itself: every file plays long enough not to end in the test (its clock runs ahead).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000_000_000, 0));
    }

    @Test
    public void commandsPlayPauseNextAndToggleTheLibrary() throws Exception {
        Older.Broadcasts state = new Older.Broadcasts(app, "com.valreVel.androidPlayer.playstatechanged", "com.valreVel.androidPlayer.metachanged");

        // play with nothing queued: the whole library is queued and the first item plays
        MediaPlaybackService service = Older.<MediaPlaybackService>startService(app, new Intent(CMD + ".play")).get();
        Intent playing = state.last();
        assertNotNull(playing);
        assertTrue(playing.getBooleanExtra("playing", false));
        String first = playing.getStringExtra("track");
        assertTrue(first, Set.of("First Light", "River Road").contains(first));
        assertEquals("Northern Songs", playing.getStringExtra("album"));
        assertEquals("The Lanterns", playing.getStringExtra("artist"));
        assertEquals(2, service.getQueueSize());

        // pause, as a broadcast (the notification's and other apps' way)
        app.sendBroadcast(new Intent(CMD + ".pause"));
        Older.idle();
        assertFalse(state.last().getBooleanExtra("playing", true));
        assertFalse(service.isPlaying());

        // next, as the plain command with its "command" extra: the other track plays
        app.sendBroadcast(new Intent(CMD).putExtra("command", "next"));
        Older.idle();
        assertTrue(service.isPlaying());
        assertNotEquals(first, service.getCurrentTitle());
        assertEquals(service.getCurrentTitle(), state.last().getStringExtra("track"));

        // togglepause twice: paused, then playing again
        app.sendBroadcast(new Intent(CMD + ".togglepause"));
        Older.idle();
        assertFalse(service.isPlaying());
        app.sendBroadcast(new Intent(CMD + ".togglepause"));
        Older.idle();
        assertTrue(service.isPlaying());
        assertTrue(state.last().getBooleanExtra("playing", false));
    }
}
