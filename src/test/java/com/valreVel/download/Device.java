package com.valreVel.download;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.start.Launcher;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What Android does for the program here: starts the services it asks for and the activities it opens, through the manifest. */
final class Device {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Device(Application app) {
        this.app = app;
    }

    /** Delivers each service start the program asked for since the last call (onCreate once, then onStartCommand). */
    @SuppressWarnings("unchecked")
    void deliverServiceStarts() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            assertNotNull("the manifest declares no service for " + intent, info);
            String name = info.serviceInfo.name;
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    Service service(String name) {
        return services.get(name).get();
    }

    @SuppressWarnings("unchecked")
    <T extends FragmentActivity> T start(Intent intent) throws ClassNotFoundException {
        T activity = (T) Launcher.start(app, intent);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the downloads run on the service's own thread). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            idle();
        }
        idle();
    }
}
