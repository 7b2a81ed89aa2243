package com.valreVel.routing;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.MediaLibraryService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The launcher start of com.valreVel.start.Launcher (package-private there), kept in step with it. */
final class StartHelper {
    private StartHelper() {}

    static ActivityController<? extends FragmentActivity> controller;
    static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static FragmentActivity start(Application app) throws Exception {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            ServiceController<? extends Service> created = Robolectric.buildService(c, intent).create();
            services.add(created);
            Service service = created.get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends FragmentActivity> c = (Class<? extends FragmentActivity>) Class.forName(main.getComponent().getClassName());
        controller = Robolectric.buildActivity(c, main).setup();
        return controller.get();
    }
}
