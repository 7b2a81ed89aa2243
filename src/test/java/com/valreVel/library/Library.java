package com.valreVel.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.start.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The device's media (src/test/resources/media) and the program started on it, with its import awaited. */
final class Library {

    private Library() {}

    static File music() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    /** A test song with its ID3 tag cut off: an MP3 without tags, which the import titles by its file name. */
    static byte[] untaggedMp3() throws IOException {
        byte[] tagged = Files.readAllBytes(new File("src/test/resources/media/Music/Northern Songs/01 First Light.mp3").toPath());
        int tagEnd = 10 + ((tagged[6] & 0x7f) << 21 | (tagged[7] & 0x7f) << 14 | (tagged[8] & 0x7f) << 7 | (tagged[9] & 0x7f));
        return Arrays.copyOfRange(tagged, tagEnd, tagged.length);
    }

    /** The media on the device (less the folders named), then the program's start; returns once the library import has finished. */
    static FragmentActivity start(Application app, String... leaveOut) throws Exception {
        Launcher.copyMedia(leaveOut);
        FragmentActivity activity = Launcher.start(app, Launcher.launcherIntent(app));
        awaitImport();
        return activity;
    }

    static void awaitImport() throws InterruptedException {
        Launcher.awaitLibrary();
    }

    static List<String> text(Activity activity) {
        return Launcher.shownText(activity.getWindow().getDecorView());
    }

    /** The drawer item's screen, started from the intent the drawer sends. */
    static FragmentActivity open(BasePlayerActivity from, int navId) throws Exception {
        from.onNavigationItemSelected(from.navigationView.getMenu().findItem(navId));
        FragmentActivity screen = Launcher.start((Application) from.getApplicationContext(), shadowOf(from).getNextStartedActivity());
        awaitImport();
        return screen;
    }

    /**
     * Clicks the list row that shows the text; returns the screen that follows: the activity it starts, or the same
     * activity when the row opens a page within it.
     */
    static FragmentActivity click(FragmentActivity on, String rowText) throws Exception {
        row(on, rowText).performClick();
        awaitImport();
        Intent next = shadowOf(on).getNextStartedActivity();
        if (next == null) return on;
        FragmentActivity screen = Launcher.start((Application) on.getApplicationContext(), next);
        awaitImport();
        return screen;
    }

    /** The list row that shows the text. */
    static View row(Activity on, String rowText) {
        View row = findRow(on.getWindow().getDecorView(), rowText);
        if (row == null) throw new AssertionError("no row " + rowText + " in " + text(on));
        return row;
    }

    private static View findRow(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                if (g instanceof RecyclerView && Launcher.shownText(child).contains(text)) return child;
                View found = findRow(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
