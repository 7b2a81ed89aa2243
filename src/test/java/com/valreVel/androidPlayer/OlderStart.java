package com.valreVel.androidPlayer;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts an older-version screen as Android does: its intent resolved through the manifest. */
final class OlderStart {

    private OlderStart() {}

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> screen(Context context, Intent intent) throws ClassNotFoundException {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("the manifest has no activity for " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<T> c = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(c, intent).setup();
    }
}
