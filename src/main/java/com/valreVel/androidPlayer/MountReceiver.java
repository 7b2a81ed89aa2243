package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Storage going away or a sync rebuilding the library closes what plays from storage.
 */
class MountReceiver extends BroadcastReceiver {
    private final MediaPlaybackService service;

    MountReceiver(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_EJECT.equals(action) || "com.valreVel.intent.action.SYNC_STARTED".equals(action)
                || "valrevel.intent.action.BUILDING_DATABASE".equals(action)) {
            service.closeExternalStorageFiles(intent.getData() == null ? null : intent.getData().getPath());
        }
    }
}
