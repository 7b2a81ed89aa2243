package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.providers.NGMediaStore;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 16, 17 and 62: the player's controls, modes, queue edits, sleep timer and speed, from the player screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class ControlsTest {

    private static String shownTitle(BasePlayerActivity home) {
        return String.valueOf(home.nowPlayingTitle.getText());
    }

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void nextPreviousPauseAndSeekActAndShow() throws Exception {
        BasePlayerActivity home = Device.playSlowHours(RuntimeEnvironment.getApplication());
        AudioPlayerService service = Device.player.get();
        assertEquals("Evening Bell", shownTitle(home));

        // Swiping the mini player's queue strip forward skips to the next song.
        home.queueListener.onMovedForward(1);
        Device.waitFor("next song shown", () -> "Morning Tide".equals(shownTitle(home)) && "Morning Tide".equals(Device.playingTitle())
                && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1, home.getArrayPlayQueue().getCurrentPos());

        // Backward: the previous song (less than 5 s in).
        home.queueListener.onMovedBackward(0);
        Device.waitFor("previous song shown", () -> "Evening Bell".equals(shownTitle(home)) && "Evening Bell".equals(Device.playingTitle())
                && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(0, home.getArrayPlayQueue().getCurrentPos());

        // The mini player's button pauses; the session and the button show it.
        home.miniPlayButton.performClick();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(home.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(home.miniPlayButton.getDrawable()).getCreatedFromResId());
        long pausedAt = service.getCurrentPosition();
        Device.waitFor("a while", () -> true);
        assertEquals(pausedAt, service.getCurrentPosition());

        // Seek to 20 s, then play on from there.
        home.transportControls.seekTo(20000);
        Device.waitFor("seeked", () -> Math.abs(service.getCurrentPosition() - 20000) < 100);
        home.miniPlayButton.performClick();
        Device.waitFor("playing again", () -> Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(home.miniPlayButton.getDrawable()).getCreatedFromResId());
        assertTrue(home.mediaController.getPlaybackState().getPosition() >= 20000);
        Device.waitFor("plays on", () -> service.getCurrentPosition() > 20200);
        assertEquals("Evening Bell", shownTitle(home));
    }

    @Test
    public void aPausePressedWhileTheNextSongLoadsStaysAPause() throws Exception {
        BasePlayerActivity home = Device.playSlowHours(RuntimeEnvironment.getApplication());
        AudioPlayerService service = Device.player.get();

        // Next, then the main thread's work one task at a time until the session shows the next song loading.
        home.queueListener.onMovedForward(1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 60_000; Device.sessionState() != PlaybackStateCompat.STATE_BUFFERING; ) {
            assertTrue("next song loading", System.currentTimeMillis() < end);
            if (main.isIdle()) Thread.sleep(1); else main.runOneTask();
        }
        // Pause before it is ready: once ready it stays paused.
        home.transportControls.pause();
        Device.waitFor("next song ready", () -> "Morning Tide".equals(Device.playingTitle())
                && service.exoPlayer.getPlaybackState() == Player.STATE_READY && service.playState != AudioPlayerService.PlayState.Buffering);
        long at = service.getCurrentPosition();
        for (int i = 0; i < 50; i++) Device.waitFor("a while", () -> true);
        assertFalse(service.exoPlayer.getPlayWhenReady());
        assertFalse(home.isPlaying());
        assertEquals(at, service.getCurrentPosition());
    }

    @Test
    public void repeatAndShuffleActAndShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = Device.playSlowHours(app);
        AudioPlayerService service = Device.player.get();
        ArrayPlayQueue queue = home.getArrayPlayQueue();

        // The session command the player screen sends: off -> all (2), answered with the new mode.
        AtomicReference<Bundle> answer = new AtomicReference<>();
        home.mediaController.sendCommand("ToggleRepeat", null, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                answer.set(data);
            }
        });
        Device.waitFor("repeat answer", () -> answer.get() != null);
        assertEquals(2, answer.get().getInt("repeat_mode"));
        assertEquals(2, queue.getRepeatMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, home.mediaController.getRepeatMode());

        // The start intent a widget button sends: all -> one (1), which the player repeats itself.
        app.startService(new android.content.Intent(app, AudioPlayerService.class).setAction("com.valreVel.player.toggle_repeat"));
        Device.deliverServiceStarts(app);
        assertEquals(1, queue.getRepeatMode());
        assertEquals(androidx.media3.common.Player.REPEAT_MODE_ONE, service.exoPlayer.getRepeatMode());

        // Shuffle on by intent: the queue shuffles and the session shows it, with the shuffle action lit.
        app.startService(new android.content.Intent(app, AudioPlayerService.class).setAction("com.valreVel.player.toggle_shuffle"));
        Device.deliverServiceStarts(app);
        assertTrue(queue.isShuffleEnabled());
        Device.waitFor("shuffle shown", () -> home.mediaController.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        PlaybackStateCompat.CustomAction shuffle = null;
        for (PlaybackStateCompat.CustomAction a : home.mediaController.getPlaybackState().getCustomActions()) {
            if ("ToggleShuffle".equals(a.getAction())) shuffle = a;
        }
        assertNotNull(shuffle);
        assertEquals(R.drawable.ic_shuffle_circle_white_36dp, shuffle.getIcon());
        // The song playing stays current.
        assertEquals("Evening Bell", Device.playingTitle());
    }

    @Test
    public void queueEditsActAndShowInTheQueuePanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addSlowHours();
        Device.copyMedia("Music/City Lights/Blue Hour.flac");
        Device.boot(app);
        BasePlayerActivity home = Device.playAlbum(app, "Slow Hours");
        ArrayPlayQueue queue = home.getArrayPlayQueue();
        // A song of another album: the list's "play next" command puts it after the current song.
        long blueHour = Device.mediaId(app, "Blue Hour");
        home.handleMediaCommand(NGMediaStore.Media.mediaUri, new Long[] {blueHour}, R.id.menu_add_to_queue_next);
        Device.waitFor("queued", () -> queue.size() == 4);
        assertEquals("Blue Hour", Device.title(queue, 1));

        // The queue panel lists the four songs.
        home.setBottomSheetExpanded(true, false);
        RecyclerView panel = home.queueList;
        Device.waitFor("queue panel rows", () -> panel.getChildCount() == 4 && "Blue Hour".contentEquals(rowTitle(panel, 1)));
        assertEquals("Evening Bell", rowTitle(panel, 0));

        // Moved to the end, as a drag in the panel moves it.
        queue.moveItem(1, 3);
        assertEquals("Blue Hour", Device.title(queue, 3));
        Device.waitFor("panel order", () -> "Blue Hour".contentEquals(rowTitle(panel, 3)));

        // Removed from the row's menu.
        panel.getChildAt(3).findViewById(R.id.overflow).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_remove, 0);
        Device.waitFor("removed", () -> queue.size() == 3 && panel.getChildCount() == 3);

        // Next now goes to the second album song, as the panel shows.
        home.transportControls.skipToNext();
        Device.waitFor("next", () -> "Morning Tide".equals(shownTitle(home)) && "Morning Tide".equals(Device.playingTitle()));
    }

    private static CharSequence rowTitle(RecyclerView panel, int i) {
        View row = panel.getChildAt(i);
        return row == null ? "" : ((TextView) row.findViewById(R.id.line1)).getText();
    }

    @Test
    public void sleepTimerAndSpeedActAndShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = Device.playSlowHours(app);
        AudioPlayerService service = Device.player.get();

        // Speed 1.5: the player plays faster and the session shows it.
        Bundle speed = new Bundle();
        speed.putFloat("Speed", 1.5f);
        home.mediaController.sendCommand("SetSpeed", speed, null);
        Device.waitFor("speed", () -> service.exoPlayer.getPlaybackParameters().speed == 1.5f);
        Device.waitFor("speed shown", () -> home.mediaController.getPlaybackState().getExtras().getFloat("Speed") == 1.5f);

        // A sleep timer of 1 minute: an alarm and the "sleep timer" notification.
        Bundle minutes = new Bundle();
        minutes.putInt("Minutes", 1);
        AtomicReference<Bundle> answer = new AtomicReference<>();
        home.mediaController.sendCommand("SetSleepTimer", minutes, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                answer.set(data);
            }
        });
        Device.waitFor("timer set", () -> answer.get() != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sleep = shadowOf(nm).getNotification(23821984);
        assertNotNull(sleep);
        assertEquals(app.getString(R.string.sleep_timer_set, answer.get().getString("TimeStr")), shadowOf(sleep).getContentTitle().toString());

        // The alarm goes off: its intent reaches the service, which pauses and clears the timer.
        alarm.operation.send();
        Device.deliverServiceStarts(app);
        Device.waitFor("paused by the timer", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(null, shadowOf(nm).getNotification(23821984));
        Device.waitFor("mini player shows pause", () -> !home.isPlaying());
    }
}
