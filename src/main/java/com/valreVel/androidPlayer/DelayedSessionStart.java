package com.valreVel.androidPlayer;

import android.content.Intent;

/**
 * Announces that a Magic Radio session starts.
 */
class DelayedSessionStart implements Runnable {
    private final MediaPlaybackService service;

    DelayedSessionStart(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.sendBroadcast(new Intent("com.valreVel.androidPlayer.magicradio.session.start"));
    }
}
