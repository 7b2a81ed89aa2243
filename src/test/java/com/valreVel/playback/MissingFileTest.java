package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 16's error path: a song whose file is gone, or unreadable, is skipped with the player's error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class MissingFileTest {

    @Test
    public void aMissingOrUnreadableFileIsSkippedWithTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        Device.addSlowHours(app);
        // "Broken" (random bytes) joins the album as its fourth song.
        Device.addSong(app, "Music/Broken.mp3", "Broken", "Lena Voss", "Slow Hours", 4, 30000);
        // The file of the album screen's first song is gone from the device.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/Slow Hours/03 Evening Bell.mp3").delete());

        BasePlayerActivity home = Device.start(app, Device.launcherIntent(app));
        List<Integer> states = new ArrayList<>();
        Device.tapRow(home, "AlbumsFragment", 0);
        home.mediaController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        // The album screen lists Broken, Evening Bell, Morning Tide, Noon Shade: the first two fail.
        Device.tapRow(home, "AlbumFragment", 0);
        AudioPlayerService service = Device.player.get();
        Device.waitFor("third song playing", () -> "Morning Tide".equals(Device.playingTitle()) && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(2, home.getArrayPlayQueue().getCurrentPos());
        // Each failure showed as the session's error state before the skip.
        assertEquals(2, states.stream().filter(s -> s == PlaybackStateCompat.STATE_ERROR).count());
        Device.waitFor("mini player", () -> "Morning Tide".contentEquals(home.nowPlayingTitle.getText()));
        Device.waitFor("plays", () -> service.getCurrentPosition() > 300);
    }
}
