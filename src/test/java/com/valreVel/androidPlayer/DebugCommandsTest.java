package com.valreVel.androidPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;

import com.valreVel.providers.podcast.PodcastContentUris;
import com.valreVel.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The older version's debug broadcasts, delivered through DebugReceiver's manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class DebugCommandsTest {

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugReceiver")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showVersionAndRuntimesAreLogged() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.putLong(context, "LastRunTime", 4242L);

        send(context, new Intent("com.valreVel.showVersion"));
        assertTrue(logged("This version is: " + context.getString(R.string.svn_version)));

        send(context, new Intent("com.valreVel.showRuntimes"));
        assertTrue(logged("Last runtime was: 4242"));
    }

    @Test
    public void podcastDatabaseCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("DtPodcastDatabase.sqlite3");
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());

        send(context, new Intent("com.valreVel.podcast.delete_db"));
        assertFalse(db.exists());

        // The automatic update is started once, the given number of seconds from now.
        long now = SystemClock.elapsedRealtime();
        send(context, new Intent("com.valreVel.podcast.start_auto_update").putExtra("delay", 30));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(now + 30000L, alarm.triggerAtTime);
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.valreVel.podcast.action.UPDATE", update.getAction());
    }

    private static long firstLong(Cursor cursor, String column) {
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndexOrThrow(column));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void podcastListAndFlagCommandsRunOnThePodcastProvider() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        send(context, new Intent("com.valreVel.podcast.add_feed").putExtra("url", "http://localhost/feed.xml"));
        long podcastId = firstLong(resolver.query(PodcastContentUris.podcasts.getUri(), null, null, null, null), "_id");
        ContentValues episode = new ContentValues();
        episode.put("PodcastId", podcastId);
        episode.put("SourceUri", "http://localhost/episode.mp3");
        episode.put("Pinned", 1);
        long episodeId = Long.parseLong(resolver.insert(PodcastContentUris.episodes.getUri(), episode).getLastPathSegment());

        send(context, new Intent("com.valreVel.podcast.list"));
        assertTrue(logged("          URL: http://localhost/feed.xml"));
        assertTrue(logged("     SubCount: 1"));
        assertTrue(logged("        Valid: 1"));

        send(context, new Intent("com.valreVel.podcast.list_subscriptions"));
        assertTrue(logged("        Podcast ID: " + podcastId));
        assertTrue(logged("     auto-download: 0"));

        send(context, new Intent("com.valreVel.podcast.set_valid").putExtra("podcast_id", (int) podcastId).putExtra("valid", false));
        assertEquals(0, firstLong(resolver.query(PodcastContentUris.podcasts.getUri(podcastId), null, null, null, null), "Valid"));

        // every episode becomes one the automatic download may replace
        send(context, new Intent("com.valreVel.podcast.change2autodownload"));
        assertEquals(0, firstLong(resolver.query(PodcastContentUris.episodes.getUri(episodeId), null, null, null, null), "Pinned"));
        assertEquals(1, firstLong(resolver.query(PodcastContentUris.episodes.getUri(episodeId), null, null, null, null), "AllowAutoDownload"));
    }
}
