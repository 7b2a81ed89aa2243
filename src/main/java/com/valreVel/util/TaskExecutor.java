package com.valreVel.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import java.util.concurrent.Executor;

/**
 * Runs background work on a given executor and sets view backgrounds.
 */
public final class TaskExecutor {

    private TaskExecutor() {
    }

    /** Starts task on executor, with no parameters. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void execute(AsyncTask task, Executor executor) {
        task.executeOnExecutor(executor);
    }

    public static void execute(Runnable runnable, Executor executor) {
        executor.execute(runnable);
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }
}
