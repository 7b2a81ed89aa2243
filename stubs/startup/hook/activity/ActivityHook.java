/*
 * Stand-in for the unserved vendor class startup.hook.activity.ActivityHook, called from
 * HomeActivity.onCreate. It does nothing.
 */
package startup.hook.activity;

import android.app.Activity;

public final class ActivityHook {

    private ActivityHook() {
    }

    public static void onCreate(Activity activity) {
    }
}
