package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;

import com.valreVel.androidPlayer.SettingsActivity;
import com.valreVel.androidPlayer.SettingsUtils;
import com.valreVel.providers.radio.DtRadioStore;
import com.valreVel.start.Launcher;
import com.valreVel.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The older settings: the pro-key check answers unpaid, and what it gates stays off. */
@RunWith(RobolectricTestRunner.class)
public class OlderSettingsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void withoutTheProKeyAirSyncStaysOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        assertFalse(SettingsUtils.isPreferenceSaved(app));
        assertFalse(SettingsUtils.getDuckVolumePref(app));
        // stored as on, but gated: off
        PrefUtils.setBoolPref(app, SettingsUtils.WIFI_SYNC_ENABLED, true);
        PrefUtils.setBoolPref(app, SettingsUtils.UPNP_ENABLED, true);
        assertFalse(SettingsUtils.getWifiSyncSetting(app));
        assertFalse(SettingsUtils.getUPnPSetting(app));
        // a stored artwork purchase that is not this device's counts for nothing
        PrefUtils.setStringPref(app, SettingsUtils.DUCK_VOLUME_PREF, "true");
        assertFalse(SettingsUtils.getDownloadAlbumArtSetting(app));

        SettingsActivity settings = OldStart.<SettingsActivity>activity(app,
                new Intent().setClassName(app, SettingsActivity.class.getName()).putExtra("allowReset", true)).get();
        CheckBoxPreference airsync = (CheckBoxPreference) settings.getPreferenceScreen().findPreference(SettingsUtils.WIFI_SYNC_ENABLED);
        assertFalse(airsync.isEnabled());
        assertFalse(airsync.isChecked());
        // an ungated switch writes through
        CheckBoxPreference portrait = (CheckBoxPreference) settings.getPreferenceScreen().findPreference(SettingsUtils.PORTRAITLOCK_ENABLED);
        assertFalse(portrait.isChecked());
        portrait.getOnPreferenceChangeListener().onPreferenceChange(portrait, Boolean.TRUE);
        assertTrue(SettingsUtils.getPortraitLockSetting(app));
    }

    private static int radioStatus(Application app) {
        try (Cursor c = app.getContentResolver().query(DtRadioStore.RadioProviderStatus.CONTENT_URI,
                new String[] { "StatusCode", "StatusText", "IsInsertOrUpdateError" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndex("IsInsertOrUpdateError")));
            return c.getInt(c.getColumnIndex("StatusCode"));
        }
    }

    @Test
    public void radioProviderReportsItsStatusAndTakesNoWrites() {
        Application app = RuntimeEnvironment.getApplication();
        String dataDir = app.getDatabasePath("DtRadioDatabase.sqlite3").getParentFile().getParent();
        ShadowStatFs.registerStats(dataDir, 1000, 500, 500);
        assertEquals(DtRadioStore.StatusCode.NoError.Value(), radioStatus(app));
        // less than 64 KiB left where its database lives
        ShadowStatFs.registerStats(dataDir, 1000, 0, 0);
        assertEquals(DtRadioStore.StatusCode.StorageFull.Value(), radioStatus(app));
        try {
            app.getContentResolver().insert(DtRadioStore.RadioProviderStatus.CONTENT_URI, new ContentValues());
            throw new AssertionError("the status took a write");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
