package com.valreVel.metadata;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.MediaLibraryService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The program's start for these tests: the App, its bound services, then the activity an intent names (as Launcher does). */
final class Start {

    private Start() {}

    static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Application running = null;

    /**
     * The program's process on the device: a fresh media database (Robolectric keeps the program's static
     * singletons between tests) and the bound services running. Once per test.
     */
    static void runBoundServices(Application app) {
        if (running == app) return;
        running = app;
        try {
            java.lang.reflect.Field f = com.valreVel.db.MediaDatabase.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /** Starts the activity the (explicit) intent names, after checking the manifest declares it. */
    @SuppressWarnings("unchecked")
    static <T extends FragmentActivity> ActivityController<T> start(Application app, Intent intent) throws ClassNotFoundException {
        runBoundServices(app);
        assertNotNull("not in the manifest: " + intent.getComponent(), app.getPackageManager().resolveActivity(intent, 0));
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
