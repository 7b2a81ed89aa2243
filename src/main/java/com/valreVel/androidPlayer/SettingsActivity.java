package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * The older version's settings screen: its switches read and write through SettingsUtils. The
 * licence checks that other screens ask of it are SettingsUtils' too.
 */
public class SettingsActivity extends PreferenceActivity {

    public static boolean isPreferenceSaved(Context context) {
        return SettingsUtils.isPreferenceSaved(context);
    }

    public static boolean getDuckVolumePref(Context context) {
        return SettingsUtils.getDuckVolumePref(context);
    }

    public static boolean getTwistToSetting(Activity activity) {
        return SettingsUtils.getTwistToSetting(activity);
    }

    private interface Setter {
        void set(Context context, boolean value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.settings_title);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        addSwitch(screen, SettingsUtils.LOCK_SCREEN_ENABLED, R.string.pref_lock_player, SettingsUtils.getLockScreenEnabled(this),
                new Setter() { public void set(Context c, boolean v) { SettingsUtils.setLockScreenEnabled(c, v); } });
        addSwitch(screen, SettingsUtils.HEADSETCONTROLS_ENABLED, R.string.pref_headset_autoplay, SettingsUtils.getHeadsetControlsSetting(this),
                new Setter() { public void set(Context c, boolean v) { SettingsUtils.setHeadsetControlsSetting(c, v); } });
        addSwitch(screen, SettingsUtils.PORTRAITLOCK_ENABLED, R.string.pref_portrait_lock, SettingsUtils.getPortraitLockSetting(this),
                new Setter() { public void set(Context c, boolean v) { SettingsUtils.setPortraitLockSetting(c, v); } });
        addSwitch(screen, SettingsUtils.LAST_FM_ENABLED, R.string.pref_lastfm_scrobble, SettingsUtils.getLastFMSetting(this),
                new Setter() { public void set(Context c, boolean v) { SettingsUtils.setLastFMSetting(c, v); } });
        // AirSync needs the pro key; unpaid it reads as off and can't be turned on.
        CheckBoxPreference airsync = addSwitch(screen, SettingsUtils.WIFI_SYNC_ENABLED, R.string.pref_airsync_enabled, SettingsUtils.getWifiSyncSetting(this),
                new Setter() { public void set(Context c, boolean v) { SettingsUtils.setWifiSyncSetting(c, v); } });
        airsync.setEnabled(isPreferenceSaved(this));
        setPreferenceScreen(screen);
    }

    @SuppressWarnings("deprecation")
    private CheckBoxPreference addSwitch(PreferenceScreen screen, String key, int title, boolean value, final Setter setter) {
        CheckBoxPreference pref = new CheckBoxPreference(this);
        pref.setKey(key);
        pref.setTitle(title);
        pref.setPersistent(false);
        pref.setChecked(value);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setter.set(SettingsActivity.this, (Boolean) newValue);
                return true;
            }
        });
        screen.addPreference(pref);
        return pref;
    }
}
