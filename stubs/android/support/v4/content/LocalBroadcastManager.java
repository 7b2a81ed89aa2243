/*
 * Stand-in for the legacy support library's android.support.v4.content.LocalBroadcastManager, which
 * the served Facebook SDK 3.x calls when a session becomes active or changes state (the older
 * ShareActivity). The support library itself would put a second copy of AndroidX classes on the
 * class path, so this hands the work on to the served androidx.localbroadcastmanager.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final androidx.localbroadcastmanager.content.LocalBroadcastManager mManager;

    private LocalBroadcastManager(Context context) {
        mManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return mManager.sendBroadcast(intent);
    }

    public void sendBroadcastSync(Intent intent) {
        mManager.sendBroadcastSync(intent);
    }
}
