/*
 * Stand-in for the unserved Google Analytics SDK v1 (libGoogleAnalytics). Analytics is not
 * rebuilt: nothing is kept or sent; events and page views are only logged.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String pageUrl) {
        Log.d(TAG, "page view " + pageUrl);
    }

    /** Nothing is queued, so there is nothing to dispatch. */
    public boolean dispatch() {
        return false;
    }

    public void stop() {
    }
}
