package com.valreVel.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.GridView;

import com.valreVel.androidPlayer.CategoryBrowserActivity;
import com.valreVel.androidPlayer.R;
import com.valreVel.older.OldStart;
import com.valreVel.start.Launcher;
import com.valreVel.util.PrefUtils;

import com.valreVel.statistics.Stat;
import com.valreVel.statistics.StatDbAdapter;
import com.valreVel.statistics.StatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.server.StatisticsServer;

/** The older usage statistics: a stat (a tile of the older launcher grid) is queued in the stats database, and the scheduled StatService sends it to the web service (a stand-in on this machine). */
@RunWith(RobolectricTestRunner.class)
public class StatQueueTest {

    private static final String DEVICE_ID = "490154203237518";
    private StatisticsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A phone: the hardware id of a stat is made from its device id.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
        server = new StatisticsServer().start();
        System.setProperty("webservice.url", server.getUrl());
        // The stats database exists (as after an earlier start), so that the test's reads don't race the queue's first open.
        assertEquals(0, queued());
    }

    @After
    public void tearDown() {
        System.clearProperty("webservice.url");
        server.stop();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private long queued() {
        StatDbAdapter db = new StatDbAdapter(app).open();
        try {
            return db.getSize();
        } finally {
            db.close();
        }
    }

    /** The alarm that starts StatService (the program's start sets alarms of its own), or null. */
    private ShadowAlarmManager.ScheduledAlarm statAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && StatService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The upload alarm the queue set: it starts StatService about 12 hours on. Android drops it once it has gone off. */
    private Intent uploadAlarm() throws InterruptedException {
        await("the upload scheduled", () -> statAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = statAlarm();
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        long later = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(later), later > StatService.STAT_SENDER_INTERVAL - 60000 && later <= StatService.STAT_SENDER_INTERVAL);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Android starts the service the manifest declares for the alarm's intent. */
    private void fire(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the manifest declares no service for " + intent, info);
        assertEquals(StatService.class.getName(), info.serviceInfo.name);
        Robolectric.buildService(StatService.class, intent).create().startCommand(0, 1);
    }

    private static String hardwareId() throws Exception {
        return UUID.nameUUIDFromBytes(MessageDigest.getInstance("MD5").digest(DEVICE_ID.getBytes())).toString();
    }

    @Test
    public void queuedStatIsSentByTheScheduledService() throws Exception {
        // The older launcher grid, started from its intent: its songs tile logs the feature.
        Launcher.setUpDevice(app);
        // the AirSync introduction was seen on an earlier start
        PrefUtils.setBoolPref(app, "ShowAirSyncIntro", false);
        CategoryBrowserActivity grid = OldStart.<CategoryBrowserActivity>activity(app,
                new Intent().setClassName(app, CategoryBrowserActivity.class.getName())).get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView tiles = grid.findViewById(android.R.id.list);
        assertEquals(app.getString(R.string.tracks_title), Launcher.shownText(tiles.getChildAt(2)).get(0));
        tiles.performItemClick(tiles.getChildAt(2), 2, 2);
        await("the stat in the queue", () -> queued() == 1);
        assertEquals(0, server.stats.size());

        fire(uploadAlarm());
        await("the stat sent and taken off the queue", () -> queued() == 0 && server.stats.size() == 1);
        Map<String, String> stat = server.stats.get(0);
        assertEquals("feature-invoked", stat.get("action"));
        assertEquals("5", stat.get("applicationid"));
        assertEquals(hardwareId(), stat.get("hardwareid"));
        assertEquals(String.valueOf(Stat.FEATURE_SONGS), stat.get("data_feature_id"));
    }

    @Test
    public void refusedUploadStaysQueuedWhileTheStartupStatGoesAtOnce() throws Exception {
        server.setRefusing(true);
        Stat.logFeatureInvokedStat(app, Stat.FEATURE_RADIO);
        await("the stat in the queue", () -> queued() == 1);
        fire(uploadAlarm());
        // The web service is down: the stat stays queued and the upload is scheduled again.
        await("the upload scheduled again", () -> statAlarm() != null);
        assertEquals(1, queued());

        server.setRefusing(false);
        // The startup stat is sent at once, without the queue.
        Stat.logStartupStat(app);
        await("the startup stat sent", () -> server.stats.size() == 1);
        assertEquals("startup", server.stats.get(0).get("action"));
        assertTrue(server.stats.get(0).containsKey("data_version"));
        assertEquals(1, queued());

        fire(uploadAlarm());
        await("the queued stat sent", () -> queued() == 0 && server.stats.size() == 2);
        assertEquals(String.valueOf(Stat.FEATURE_RADIO), server.stats.get(1).get("data_feature_id"));
    }
}
