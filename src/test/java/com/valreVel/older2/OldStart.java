package com.valreVel.older2;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts a screen of the older version from its intent, as Android does: only what the manifest declares answers. */
final class OldStart {

    private OldStart() {}

    /** The activity the manifest declares for the intent (explicit or implicit), built up to the resumed state (unless it finishes in onCreate). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> activity(Application app, Intent intent) throws ClassNotFoundException {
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
}
