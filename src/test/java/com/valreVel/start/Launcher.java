package com.valreVel.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.MediaLibraryService;

import org.robolectric.Robolectric;

/** Starts the program as Android does: the manifest's MAIN/LAUNCHER activity, with its bound services running. */
final class Launcher {

    private Launcher() {}

    /** The launcher intent resolved through the PackageManager, as Android resolves it. */
    static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Robolectric answers bindService with a null binder; Android creates the service and hands over its binder. */
    static void runBoundServices(Application app) {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /** Starts the activity the intent names (the resolved one for an implicit intent) and takes it to the resumed state. */
    @SuppressWarnings("unchecked")
    static FragmentActivity start(Application app, Intent intent) throws ClassNotFoundException {
        runBoundServices(app);
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull("no activity answers " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends FragmentActivity> c = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
