package com.valreVel.stats;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valreVel.helpers.GoogleAnalyticsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The older analytics helper: events and page views reach the tracker (a stand-in that logs them) on its worker thread. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    private static List<String> tracked() {
        return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void eventsAndPageViewsReachTheTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoogleAnalyticsHelper.createInstance(app, 30, null, "UA-0000-1");
        GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
        assertNotNull(gah);

        gah.trackEvent(GoogleAnalyticsHelper.CATEGORY_APP, GoogleAnalyticsHelper.EVENT_LAUNCH, "home", 1);
        gah.trackPageView("/home");
        long end = System.currentTimeMillis() + 60000;
        while (tracked().size() < 2) {
            assertTrue("not tracked: " + tracked(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertTrue(tracked().toString(), tracked().equals(List.of("event App/Launch/home/1", "page view /home")));
        gah.stop();
    }
}
