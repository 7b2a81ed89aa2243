package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.BluetoothStateChangeReceiver;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayer.MediaButtonReceiver;
import com.valreVel.cloudPlayer.SmallWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 19 and 21: a home-screen widget's buttons, a headset's media button and a Bluetooth connection drive the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class WidgetAndButtonTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void aWidgetButtonActsOnPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = Device.playSlowHours(app);
        home.transportControls.pause();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The home screen places the widget: its provider (from the manifest) fills it in, then
        // asks the player for the song.
        int id = widgets.createWidget(SmallWidgetProvider.class, R.layout.small_widget);
        Device.waitFor("widget shows the song", () -> String.valueOf(((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText()).contains("Evening Bell"));

        // Its next button starts the player service with the next action (which plays on).
        widgets.getViewFor(id).findViewById(R.id.button_next).performClick();
        Device.waitFor("next song", () -> "Morning Tide".equals(Device.playingTitle()) && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        Device.waitFor("widget shows the next song", () -> String.valueOf(((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText()).contains("Morning Tide"));

        // Its play/pause button pauses.
        widgets.getViewFor(id).findViewById(R.id.button_playpause).performClick();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void aMediaButtonActsOnPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = Device.playSlowHours(app);

        // A headset's play/pause key, as Android sends it to the manifest's media button receiver.
        sendKey(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);
        Device.waitFor("mini player shows it", () -> !home.isPlaying());

        // The next key skips; the play key plays.
        sendKey(app, KeyEvent.KEYCODE_MEDIA_NEXT);
        Device.waitFor("next song", () -> "Morning Tide".equals(Device.playingTitle()));
        sendKey(app, KeyEvent.KEYCODE_MEDIA_PLAY);
        Device.waitFor("playing", () -> Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Morning Tide", String.valueOf(home.nowPlayingTitle.getText()));
    }

    @Test
    public void aBluetoothConnectionStartsPlaybackWithTheAutoplaySetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.BLUETOOTH_CONNECT);
        SettingsUtils.setBluetoothAutoplay(app, true);
        BasePlayerActivity home = Device.playSlowHours(app);
        home.transportControls.pause();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);

        // A headset connects: the manifest's receiver gets the A2DP broadcast and plays.
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .setComponent(new ComponentName(app, BluetoothStateChangeReceiver.class))
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(connected);
        Device.waitFor("playing", () -> Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aWiredHeadsetPluggedInStartsPlaybackWithTheAutoplaySetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtils.setHeadsetAutoplay(app, true);
        BasePlayerActivity home = Device.playSlowHours(app);
        home.transportControls.pause();
        Device.waitFor("paused", () -> Device.sessionState() == PlaybackStateCompat.STATE_PAUSED);

        // A wired headset is plugged in: Android broadcasts the plug with state 1.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"));
        Device.waitFor("playing", () -> Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private static void sendKey(Application app, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(intent);
    }
}
