package com.valreVel.older;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valreVel.cloudPlayer.MediaLibraryService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts a screen of the older version from its intent, as Android does: only what the manifest declares answers. */
public final class OldStart {

    private OldStart() {}

    /** The activity the manifest declares for the intent (explicit or implicit), built up to the resumed state (unless it finishes in onCreate). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> activity(Application app, Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("the manifest declares no activity for " + intent, info);
        ActivityInfo a = info.activityInfo;
        intent.setClassName(a.packageName, a.name);
        Class<T> c = (Class<T>) Class.forName(a.name);
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).create();
        // Android goes no further with an activity that finished in onCreate.
        if (controller.get().isFinishing())
            return controller;
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * As the start does for the library service, which the media database binds when it opens
     * (Robolectric answers bindService with no binder).
     */
    static void runLibraryService(Application app) {
        for (Class<? extends Service> c : new Class[] {MediaLibraryService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /**
     * Starts the IntentService the manifest declares for the intent, as Android does (onCreate,
     * onStartCommand), and waits until its worker thread has handled the intent.
     */
    @SuppressWarnings("unchecked")
    static <T extends IntentService> T intentService(Application app, Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the manifest declares no service for " + intent, info);
        Class<T> c = (Class<T>) Class.forName(info.serviceInfo.name);
        T service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(service)).idle();
        return service;
    }
}
