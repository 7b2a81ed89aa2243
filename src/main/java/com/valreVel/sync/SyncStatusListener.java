package com.valreVel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valreVel.util.Log;
import com.valreVel.util.NetUtils;

/**
 * Enabled while AirSync is on (SettingsUtils.setComponentEnabled): when the network comes back it
 * asks SyncService for a sync.
 */
public class SyncStatusListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && NetUtils.isNetworkConnected(context)) {
            Log.info("SyncStatusListener", "network connected, requesting sync");
            SyncService.requestSync(context);
        }
    }
}
