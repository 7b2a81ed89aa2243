package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the screen comes on, the remote-control display gets the current metadata again.
 */
class ScreenReceiver extends BroadcastReceiver {
    private final MediaPlaybackService service;

    ScreenReceiver(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && service.isPlaying()) {
            service.updateRemoteMetadata();
        }
    }
}
