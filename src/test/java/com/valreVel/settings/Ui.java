package com.valreVel.settings;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.R;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

/** What a user's taps come to in these tests: a dialog's buttons, a menu's items, and time passing for the program's threads. */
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

    /** Taps the item of the screen's toolbar menu (its overflow included) that has this title. */
    public static void pickMenuItem(FragmentActivity activity, String title) {
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.appbar_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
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
