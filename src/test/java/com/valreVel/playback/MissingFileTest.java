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
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 16's error path: a song whose file is gone, or no longer readable, is skipped with the player's error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class MissingFileTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void aMissingOrUnreadableFileIsSkippedWithTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addSlowHours();
        Device.boot(app);
        BasePlayerActivity home = Device.start(app, Launcher.launcherIntent(app));

        // After the import, the album screen's first song's file is deleted and its second one's
        // is overwritten with random bytes (the test media's Broken.mp3).
        File music = new File(Environment.getExternalStorageDirectory(), "Music/Slow Hours");
        assertTrue(new File(music, "03 Evening Bell.mp3").delete());
        try (InputStream broken = Device.class.getResourceAsStream("/media/Music/Broken.mp3")) {
            Files.copy(broken, new File(music, "01 Morning Tide.mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        List<Integer> states = new ArrayList<>();
        home.mediaController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        Device.tapRow(home, "AlbumsFragment", "Slow Hours");
        Device.tapRow(home, "AlbumFragment", 0);
        AudioPlayerService service = Device.player.get();
        // Evening Bell and Morning Tide fail; Noon Shade plays.
        Device.waitFor("third song playing", () -> "Noon Shade".equals(Device.playingTitle()) && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(2, home.getArrayPlayQueue().getCurrentPos());
        // Each failure showed as the session's error state before the skip.
        assertEquals(states.toString(), 2, states.stream().filter(s -> s == PlaybackStateCompat.STATE_ERROR).count());
        Device.waitFor("mini player", () -> "Noon Shade".contentEquals(home.nowPlayingTitle.getText()));
        Device.waitFor("plays", () -> service.getCurrentPosition() > 300);
    }
}
