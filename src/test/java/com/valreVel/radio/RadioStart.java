package com.valreVel.radio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;

import com.valreVel.start.Launcher;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The program started from its launcher, then a drawer item's screen, as in the start tests. */
final class RadioStart {

    private RadioStart() {}

    static AudioPlayerService playerService;

    /** Android creates the bound services and hands over their binders; Robolectric does not. */
    static void runBoundServices(Application app) {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            if (service instanceof AudioPlayerService) playerService = (AudioPlayerService) service;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /** The launcher activity, then the screen its drawer item opens. */
    @SuppressWarnings("unchecked")
    static FragmentActivity openFromDrawer(Application app, int navItemId) throws Exception {
        runBoundServices(app);
        Intent main = Launcher.launcherIntent(app);
        BasePlayerActivity home = (BasePlayerActivity) Robolectric.buildActivity(
                (Class<? extends FragmentActivity>) Class.forName(main.getComponent().getClassName()), main).setup().get();
        MenuItem item = home.navigationView.getMenu().findItem(navItemId);
        home.onNavigationItemSelected(item);
        return start(shadowOf(home).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static FragmentActivity start(Intent intent) throws Exception {
        Class<? extends FragmentActivity> c = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
