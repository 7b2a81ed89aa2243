package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * USB mass storage connection: enabled or disabled as a component by the auto-mount setting
 * (SettingsUtils.setAutomountSetting). Mounting the card over USB is the system's since Android 3,
 * so it only logs the state it is told of.
 */
public class UmsIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "UmsIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "USB mass storage: " + intent.getAction() + ", auto mount " + SettingsUtils.getAutomountSetting(context));
	}
}
