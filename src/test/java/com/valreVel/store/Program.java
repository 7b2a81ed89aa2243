package com.valreVel.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.start.Launcher;

/** Starts screens as Android does (the manifest resolves the intent), with the bound services running. */
final class Program {

    private Program() {}

    /** The activity the intent names, resolved through the manifest, started as the program starts its screens. */
    @SuppressWarnings("unchecked")
    static <T extends FragmentActivity> T start(Application app, Intent intent) throws ClassNotFoundException {
        T activity = (T) Launcher.start(app, intent);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
