package com.valreVel.androidPlayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The idle timer: when it fires and nothing plays, is bound or waits for focus, the service stops.
 */
class IdleHandlerImpl extends Handler {
    private final MediaPlaybackService service;

    IdleHandlerImpl(MediaPlaybackService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (service.isPlaying() || service.resumeOnFocus || service.boundToClient || service.pendingPlay) {
            return;
        }
        service.stopSelf(service.startId);
    }
}
