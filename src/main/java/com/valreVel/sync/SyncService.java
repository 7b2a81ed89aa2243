package com.valreVel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valreVel.util.Log;
import com.valreVel.util.PrefUtils;

/**
 * AirSync: keeps the library in step with the paired desktop app over Wi-Fi. The service runs while
 * AirSync is enabled; a sync is requested after purchases and library changes and can be cancelled.
 */
public class SyncService extends Service {

    private static final String TAG = "SyncService";

    public static final String ACTION_SYNC = "com.valreVel.sync.action.SYNC";
    public static final String ACTION_CANCEL = "com.valreVel.sync.action.CANCEL";

    private boolean syncRequested = false;

    public static void start(Context context) {
        context.startService(new Intent(context, SyncService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }

    public static void requestSync(Context context) {
        context.startService(new Intent(context, SyncService.class).setAction(ACTION_SYNC));
    }

    public static void cancelSync(Context context) {
        context.startService(new Intent(context, SyncService.class).setAction(ACTION_CANCEL));
    }

    /**
     * True once a desktop has been authorized for AirSync.
     */
    public static boolean hasPaired(Context context) {
        return AuthUtils.getAuthorizedDeviceCount(context) > 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_SYNC.equals(action)) {
            syncRequested = true;
            PrefUtils.setLongPref(this, "AirSyncRequestTime", System.currentTimeMillis());
            Log.info(TAG, "sync requested, paired: " + hasPaired(this));
        } else if (ACTION_CANCEL.equals(action)) {
            syncRequested = false;
            Log.info(TAG, "sync cancelled");
        }
        return START_STICKY;
    }

    public boolean isSyncRequested() {
        return syncRequested;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
