package com.valreVel.androidPlayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 8888 starts the artwork task it carries (the notification's cover).
 */
class NotifyHandler extends Handler {
    private final MediaPlaybackService service;

    NotifyHandler(MediaPlaybackService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 8888 && msg.obj == service.artworkTask && service.artworkTask != null) {
            service.artworkTask.executeOnExecutor(service.executor);
        }
    }
}
