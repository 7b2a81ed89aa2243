package com.valreVel.util;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * A background HandlerThread that starts as soon as it is made, so its looper can be handed to a
 * Handler in a field initialiser.
 */
public class NamedHandlerThread extends HandlerThread {

    public NamedHandlerThread(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
        start();
    }

    /** The thread's looper; waits until the thread has prepared it. */
    public Looper getWorkerLooper() {
        return getLooper();
    }
}
