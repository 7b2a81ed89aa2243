package com.valreVel.androidPlayer;

import android.content.Context;

/**
 * Registers with GCM off the main thread.
 */
class GcmRegisterRunnable implements Runnable {
    private final Context context;

    GcmRegisterRunnable(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        GCMIntentReceiver.registerWithGcm(context);
    }
}
