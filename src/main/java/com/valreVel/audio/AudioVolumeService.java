package com.valreVel.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * The older version's in-app purchase service: items are "volume ids" (SystemUtils.AUDIO_*,
 * REMOTE_VOLUME_*), and an item's purchase state is its "equalizer state", kept in the preferences
 * file STATE_PREFS (item id, true when purchased). Nothing is written there unpaid.
 */
public class AudioVolumeService extends Service {
	static final String STATE_PREFS = "audio_volume_state";

	/**
	 * True when any of the items is recorded as purchased.
	 */
	public static boolean hasEqualizerState(Context ctx, String[] states) {
		SharedPreferences prefs = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
		for (String state : states) {
			if (state != null && prefs.getBoolean(state, false)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
