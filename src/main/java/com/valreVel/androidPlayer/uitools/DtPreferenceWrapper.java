package com.valreVel.androidPlayer.uitools;

import android.content.Context;

import com.valreVel.androidPlayer.SettingsUtils;

/**
 * The pro-key check: the unlocker package must be installed and signed like this app
 * (SettingsUtils.getSavedPreference gives its version code, 0 when not).
 */
public final class DtPreferenceWrapper {

	public static boolean isPreferenceSaved(Context ctx) {
		return SettingsUtils.getSavedPreference(ctx) > 0;
	}

	private DtPreferenceWrapper() {
	}
}
