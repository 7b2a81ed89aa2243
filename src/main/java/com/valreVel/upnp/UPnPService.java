package com.valreVel.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The older version's UPnP sharing service, started and stopped with the UPnP setting
 * (SettingsUtils.setUPnPSetting).
 */
public class UPnPService extends Service {
	private static final String TAG = "UPnPService";

	public static void start(Context ctx) {
		ctx.startService(new Intent(ctx, UPnPService.class));
	}

	public static void stop(Context ctx) {
		ctx.stopService(new Intent(ctx, UPnPService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "started");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
