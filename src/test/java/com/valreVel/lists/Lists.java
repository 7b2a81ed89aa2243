package com.valreVel.lists;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.start.Launcher;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's media and the program started on it; the older screens started from their intents, as Android does. */
final class Lists {

    private Lists() {}

    /** Copies the test media (src/test/resources/media) onto external storage, starts the program and awaits its import. */
    static void startWithMedia(Application app) throws Exception {
        Launcher.copyMedia();
        Launcher.start(app, Launcher.launcherIntent(app));
        Launcher.awaitLibrary();
        runPlaybackService(app);
    }

    /**
     * As Android does for the older screens, which bind the older playback service (Robolectric answers bindService
     * with no binder): the service is created and hands over its binder.
     */
    static void runPlaybackService(Application app) {
        Intent intent = new Intent().setClass(app, MediaPlaybackService.class);
        Service service = Robolectric.buildService(MediaPlaybackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MediaPlaybackService.class), service.onBind(intent));
    }

    /** Runs the main looper (and lets the loaders' threads work) until the condition holds, for up to a minute. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
    }

    static List<String> text(Activity activity) {
        return Launcher.shownText(activity.getWindow().getDecorView());
    }

    /** The first ListView under the view. */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = list(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row of the screen's list that shows the text, as a tap on it does. */
    static void clickRow(Activity activity, String rowText) {
        ListView list = list(activity.getWindow().getDecorView());
        if (list == null) throw new AssertionError("no list in " + text(activity));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Launcher.shownText(row).contains(rowText)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + rowText + " in " + text(activity));
    }

    /** Collects the broadcasts of the given actions. */
    static final class Broadcasts extends android.content.BroadcastReceiver {
        final java.util.List<Intent> received = new java.util.ArrayList<>();

        Broadcasts(android.content.Context context, String... actions) {
            android.content.IntentFilter f = new android.content.IntentFilter();
            for (String a : actions) f.addAction(a);
            context.registerReceiver(this, f, android.content.Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            received.add(intent);
        }

        Intent last() {
            if (received.isEmpty()) throw new AssertionError("no broadcast");
            return received.get(received.size() - 1);
        }
    }
}
