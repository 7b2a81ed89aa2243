package com.valreVel.androidPlayer;

import android.os.Handler;
import android.os.Looper;

/**
 * The service's playback messages: 4 fades in (and starts a pending play), 6 stops a paused stream,
 * 9 finishes opening the current item.
 */
abstract class PlaybackHandler extends Handler {
    PlaybackHandler() {
        super(Looper.getMainLooper());
    }

    abstract float getFadeLevel();
}
