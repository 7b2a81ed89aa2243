package com.valreVel.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.valreVel.androidPlayer.PremiumUpgradeActivity;
import com.valreVel.androidPlayerWidget.ConfigureActivity;
import com.valreVel.older.OldStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older widget's configuration screen: without the pro key it refuses the widget and shows the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    @Test
    public void unpaidConfigureShowsTheUpgradeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).setPackage(app.getPackageName());
        // the widget host starts the configuration activity the manifest declares for the action, by its component
        java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentActivities(configure, 0);
        assertEquals(1, found.size());
        configure.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        ConfigureActivity activity = OldStart.<ConfigureActivity>activity(app, configure).get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumUpgradeActivity.class.getName(), next.getComponent().getClassName());
    }
}
