package com.valreVel.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Starts background tasks on a given executor.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    /** Starts task on executor, with no parameters. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void run(AsyncTask task, Executor executor) {
        task.executeOnExecutor(executor);
    }

    public static void run(Runnable runnable, Executor executor) {
        executor.execute(runnable);
    }
}
