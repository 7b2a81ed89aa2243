package com.valreVel.util;

import android.app.Activity;
import android.view.View;

/**
 * Activity view helpers.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Gives each of the views with these ids the visibility (View.VISIBLE, INVISIBLE or GONE).
     * Ids the activity's layout doesn't hold are skipped.
     */
    public static void setVisibilityForViews(Activity activity, int[] viewIds, int visibility) {
        if (activity == null || viewIds == null) {
            return;
        }
        for (int id : viewIds) {
            View view = activity.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
