package com.valreVel.store;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.MediaLibraryService;

import org.robolectric.Robolectric;

/** Starts screens as Android does (the manifest resolves the intent), with the bound services running. */
final class Program {

    private Program() {}

    /** Robolectric answers bindService with a null binder; Android creates the service and hands over its binder. */
    static void runBoundServices(Application app) {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /** The activity the intent names, as the manifest declares it, taken to the resumed state. */
    @SuppressWarnings("unchecked")
    static <T extends FragmentActivity> T start(Application app, Intent intent) throws ClassNotFoundException {
        runBoundServices(app);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("the manifest declares no activity for " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<T> c = (Class<T>) Class.forName(info.activityInfo.name);
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
