package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;

import org.junit.After;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 16 and 62: the play queue is saved to its file and comes back when the service starts again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class QueueRestoreTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void theQueueSurvivesAServiceRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = Device.playSlowHours(app);
        home.transportControls.skipToNext();
        Device.waitFor("second song", () -> "Morning Tide".equals(Device.playingTitle()) && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        home.transportControls.seekTo(12000);
        Device.waitFor("seeked", () -> Device.player.get().getCurrentPosition() >= 12000
                && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        // Pausing saves the position and the queue.
        home.transportControls.pause();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
        Device.waitFor("queue file", () -> !Device.player.get().workerHandler.hasMessages(2));

        Device.restartPlayer(app);
        AudioPlayerService service = Device.player.get();
        Device.waitFor("queue restored", () -> service.getPlayQueue() != null && "Morning Tide".equals(Device.playingTitle()));
        ArrayPlayQueue queue = (ArrayPlayQueue) service.getPlayQueue();
        assertEquals(3, queue.size());
        assertEquals(1, queue.getCurrentPos());
        assertEquals("Evening Bell", Device.title(queue, 0));
        assertEquals("Noon Shade", Device.title(queue, 2));
        // Restored paused, at the saved position.
        Device.waitFor("loaded", () -> service.exoPlayer != null && service.exoPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        assertFalse(service.isPlayingNow());
        assertEquals(12000, service.getCurrentPosition(), 500);

        // A new player screen shows it in its mini player and plays it on.
        BasePlayerActivity again = Device.start(app, Launcher.launcherIntent(app));
        Device.waitFor("mini player", () -> "Morning Tide".contentEquals(again.nowPlayingTitle.getText()));
        assertTrue(again.isPlayerVisible());
        again.miniPlayButton.performClick();
        Device.waitFor("plays", () -> Device.sessionState() == PlaybackStateCompat.STATE_PLAYING && service.getCurrentPosition() > 12100);
    }
}
