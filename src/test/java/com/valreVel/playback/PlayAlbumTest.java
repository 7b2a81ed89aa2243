package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16 from the start: the launcher's albums screen, an album picked, its songs, the first one played. */
@RunWith(RobolectricTestRunner.class)
public class PlayAlbumTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void pickingAnAlbumPlaysItsFirstTrackAndTheMiniPlayerShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = Device.playNorthernSongs(app);
        AudioPlayerService service = Device.player.get();

        assertEquals("Northern Songs", String.valueOf(home.getTitle()));
        assertEquals("First Light", Device.playingTitle());
        assertEquals(3, home.getArrayPlayQueue().size());
        // ExoPlayer reads the file: the position moves on.
        Device.waitFor("position", () -> service.getCurrentPosition() > 300);

        // The mini player: shown, with the song's title and artist and a pause button.
        Device.waitFor("mini player", () -> "First Light".contentEquals(home.nowPlayingTitle.getText()));
        assertEquals("Anna Berg", String.valueOf(home.nowPlayingSubtitle.getText()));
        assertTrue(home.isPlayerVisible());
        assertTrue(home.nowPlayingTitle.isShown());
        assertTrue(home.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, home.mediaController.getPlaybackState().getState());
    }
}
