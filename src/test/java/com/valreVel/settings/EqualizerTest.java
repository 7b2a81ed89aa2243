package com.valreVel.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.EqualizerActivity;
import com.valreVel.cloudPlayer.PremiumUtils;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.util.PrefUtils;

import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The equalizer, opened from the player's menu while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Test
    public void equalizerOpensBehindItsUpgradeGate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the player's menu on the launcher's screen opens the equalizer
        FragmentActivity home = Launcher.start(app, Launcher.launcherIntent(app));
        Ui.pickMenuItem(home, app.getString(R.string.equalizer));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), opened.getComponent().getClassName());
        EqualizerActivity eq = (EqualizerActivity) Launcher.start(app, opened);
        assertFalse(PremiumUtils.hasEqAccess(app));

        // the screen is built: presets, the preamp and ten bands
        assertTrue(eq.presetAdapter.getCount() > 1);
        assertNotNull(eq.findViewById(R.id.eqpreamp_container));
        for (int i = 0; i < EqualizerActivity.bandIds.length; i++) {
            assertTrue(eq.equalizerFragment.bandSeekBars[i] instanceof SeekBar);
        }

        // over it, the upgrade dialog
        AlertDialog gate = Ui.dialog(eq, "UpgradeDialog");
        assertTrue(gate.isShowing());
        assertEquals(app.getString(R.string.upgrade), gate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(((TextView) gate.findViewById(android.R.id.message)).getText().toString().startsWith("The equalizer is a premium feature."));

        // upgrade asks the billing client for the premium product; it finds no store, so the gate stays
        Ui.press(gate, DialogInterface.BUTTON_POSITIVE);
        assertFalse(PremiumUtils.hasEqAccess(app));
        assertFalse(eq.isFinishing());

        // cancel leaves the screen
        EqualizerActivity second = (EqualizerActivity) Launcher.start(app, new Intent(app, EqualizerActivity.class));
        Ui.press(Ui.dialog(second, "UpgradeDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void aMovedBandBecomesTheManualPresetButPlaybackKeepsTheFreeConfigUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EqualizerActivity eq = (EqualizerActivity) Launcher.start(app, new Intent(app, EqualizerActivity.class));
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.incrementAndGet();
            }
        }, new IntentFilter("SuperSoundConfigChanged"));

        // the user drags the 1K band up (progress 155 of 240: +3.5 dB)
        SeekBar band = (SeekBar) eq.equalizerFragment.bandSeekBars[5];
        band.setProgress(155);
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 155, true);
        Ui.idle();

        assertTrue(changes.get() > 0);
        SuperSoundProcessor.Config saved = SuperSoundProcessor.Config.fromJson(PrefUtils.getCachedString(app, "SuperSoundConfig", null));
        assertTrue(saved.isEqEnabled());
        // the move becomes the manual preset, chosen in the preset list
        EqualizerActivity.EqPreset manual = (EqualizerActivity.EqPreset) eq.presetAdapter.getItem(0);
        assertEquals(0, manual.getId());
        assertEquals(3.5, manual.getBandGains()[5], 0.001);
        assertEquals(0, eq.presetSpinner.getSelectedItemPosition());
        assertTrue(eq.eqSwitch.isChecked());
        // what SuperSoundProcessor is given stays the free default while the equalizer is not bought
        SuperSoundProcessor.Config applied = SettingsUtils.getSuperSoundConfig(app);
        assertFalse(applied.isEqEnabled());
        assertEquals(0.0, applied.getEqBandGains()[5], 0.001);
    }
}
