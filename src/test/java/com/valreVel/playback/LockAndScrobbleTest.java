package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.WindowManager;

import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.LockPlayerActivity;
import com.valreVel.cloudPlayer.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 20 and 22: the lock-screen player on screen-off, and the scrobbler's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class LockAndScrobbleTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void screenOffWhilePlayingShowsTheLockPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The "lock player" setting, as the settings screen saves it.
        SettingsUtils.setLockPlayer(app, true);
        BasePlayerActivity home = Device.playSlowHours(app);
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.waitFor("lock player started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPlayerActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.valreVel.cloudPlayer.PUI", lock.getAction());
        LockPlayerActivity screen = Robolectric.buildActivity(LockPlayerActivity.class, lock).setup().get();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        Device.waitFor("lock player shows the song", () -> "Evening Bell".contentEquals(screen.nowPlayingTitle.getText()));

        // Paused, screen-off shows nothing.
        home.transportControls.pause();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.waitFor("a while", () -> true);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playbackIsBroadcastToAnInstalledScrobbler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo scrobbler = new PackageInfo();
        scrobbler.packageName = "com.adam.aslfms";
        shadowOf(app.getPackageManager()).installPackage(scrobbler);
        SettingsUtils.setLastFmScrobble(app, true);
        BasePlayerActivity home = Device.playSlowHours(app);

        Device.waitFor("metachanged", () -> !sent(app, "com.android.music.metachanged").isEmpty());
        Intent meta = sent(app, "com.android.music.metachanged").get(0);
        assertEquals("com.adam.aslfms.receiver.AndroidMusicReceiver", meta.getComponent().getClassName());
        assertEquals("Evening Bell", meta.getStringExtra("track"));
        assertEquals("Lena Voss", meta.getStringExtra("artist"));
        assertEquals("Slow Hours", meta.getStringExtra("album"));

        home.transportControls.pause();
        Device.waitFor("playstatechanged", () -> {
            for (Intent i : sent(app, "com.android.music.playstatechanged")) {
                if (!i.getBooleanExtra("playing", true)) return true;
            }
            return false;
        });
    }

    private static List<Intent> sent(Application app, String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }
}
