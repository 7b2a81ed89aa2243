package com.valreVel.settings;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

/** What a user's taps come to in these tests: a dialog's buttons, and time passing for the program's threads. */
public final class Ui {

    private Ui() {}

    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        return (AlertDialog) f.getDialog();
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    public static void pressPositive(FragmentActivity activity, String tag) {
        press(dialog(activity, tag), DialogInterface.BUTTON_POSITIVE);
    }

    /** Lets the program's worker threads and the main looper run until quiet (a few seconds of program time). */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
