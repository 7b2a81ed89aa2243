package com.valreVel.helpers;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Events and page views of the older screens, handed to the analytics tracker.
 */
public class AnalyticsHelper {
    public static void trackEvent(Context context, String category, String action, String label, long value) {
        GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, (int) value);
    }

    public static void trackPageView(Context context, String page) {
        GoogleAnalyticsTracker.getInstance().trackPageView("/" + page);
    }
}
