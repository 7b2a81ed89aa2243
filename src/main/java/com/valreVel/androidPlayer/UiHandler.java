package com.valreVel.androidPlayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Results of a domain's asynchronous load: the item's URI (obj) for item id (arg as long in
 * data), then the service plays it.
 */
class UiHandler extends Handler {
    private final MediaPlaybackService service;

    UiHandler(MediaPlaybackService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof Uri) {
            synchronized (service) {
                service.currentUri = (Uri) msg.obj;
                service.renderer.setDataSource(service, service.currentUri);
            }
        } else {
            service.advanceOrStop();
        }
    }
}
