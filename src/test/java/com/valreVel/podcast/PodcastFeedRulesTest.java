package com.valreVel.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the podcast service and the podcast store keep, through the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedRulesTest {
    private PodcastStart.FeedServer feeds;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        feeds = new PodcastStart.FeedServer(PodcastStart.resources()).start();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valreVel.podcast.feed_updated");
        filter.addAction("com.valreVel.podcast.auth_required");
        filter.addAction("com.valreVel.podcast.subscribed_podcasts_updated");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (broadcasts) {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void stop() {
        feeds.stop();
    }

    private void send(String action, Object... extras) throws Exception {
        Intent intent = new Intent(app, PodcastUpdateService.class).setAction("com.valreVel.podcast." + action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        long before = updates();
        app.startService(intent);
        PodcastStart.runStartedServices(app);
        if (!action.equals("unsubscribe")) {
            PodcastStart.waitUntil(app, action + " done", () -> updates() > before);
        } else {
            PodcastStart.waitUntil(app, action + " done", () -> ContentUtils.getCount(app, NGPodcastStore.Subscription.getSubscriptionsUri()) == 0);
        }
    }

    /** Every feed update ends with feed_updated. */
    private long updates() {
        synchronized (broadcasts) {
            return broadcasts.stream().filter(i -> i.getAction().endsWith("feed_updated")).count();
        }
    }

    private long podcast(String url) {
        return ContentUtils.queryLong(app, NGPodcastStore.Podcast.getPodcastsUri(), "_id", "FeedUrl=?", new String[] {url}, null, -1);
    }

    private long count(long podcastId, String column) {
        return ContentUtils.queryLong(app, NGPodcastStore.Podcast.getPodcastUri(podcastId), column, null, null, null, -1);
    }

    @Test
    public void updatesStoreEachEpisodeOnceAndMarkOnlyLaterOnesNew() throws Exception {
        String url = feeds.url() + "/harbour.xml";
        send("subscribe", "podcast_url", url);
        long id = podcast(url);
        assertEquals(2, count(id, "EpisodeCount"));
        assertEquals(0, count(id, "NewCount"));
        assertEquals("Harbour Sessions", ContentUtils.getStringValue(app, NGPodcastStore.Podcast.getPodcastUri(id), "FullTitle", null, null, null, null));
        assertEquals("Quay Studio", ContentUtils.getStringValue(app, NGPodcastStore.Podcast.getPodcastUri(id), "Author", null, null, null, null));

        send("update_feed", "podcast_id", id);
        assertEquals(2, count(id, "EpisodeCount"));
        feeds.replaced.put("/harbour.xml", "harbour-later.xml");
        send("update_feed", "podcast_id", id);
        assertEquals(3, count(id, "EpisodeCount"));
        assertEquals(1, count(id, "NewCount"));

        // A URL typed without its scheme is read as http; one naming no host stores nothing.
        send("subscribe", "podcast_url", feeds.url().substring("http://".length()) + "/city.xml");
        assertEquals(2, count(podcast(feeds.url() + "/city.xml"), "EpisodeCount"));
        int podcasts = ContentUtils.getCount(app, NGPodcastStore.Podcast.getPodcastsUri());
        broadcasts.clear();
        app.startService(new Intent(app, PodcastUpdateService.class).setAction("com.valreVel.podcast.subscribe").putExtra("podcast_url", "http://"));
        PodcastStart.runStartedServices(app);
        PodcastStart.waitUntil(app, "the refused subscription", () -> {
            synchronized (broadcasts) {
                return broadcasts.stream().anyMatch(i -> i.getAction().endsWith("subscribed_podcasts_updated"));
            }
        });
        assertEquals(0, updates());
        assertEquals(podcasts, ContentUtils.getCount(app, NGPodcastStore.Podcast.getPodcastsUri()));
    }

    @Test
    public void listeningDownloadsAndUnsubscribing() throws Exception {
        String url = feeds.url() + "/harbour.xml";
        send("subscribe", "podcast_url", url);
        long id = podcast(url);
        assertEquals(2, count(id, "UnlistenedCount"));
        long first = ContentUtils.queryLong(app, NGPodcastStore.Episode.getPodcastEpisodesUri(id), "_id", "Title=?", new String[] {"First Light"}, null, -1);
        long second = ContentUtils.queryLong(app, NGPodcastStore.Episode.getPodcastEpisodesUri(id), "_id", "Title=?", new String[] {"River Road"}, null, -1);

        // Played to its end, an episode is listened.
        NGPodcastStore.Domain domain = new NGPodcastStore.Domain(app);
        domain.setDuration(first, 60000);
        domain.setPosition(first, 30000);
        assertEquals(2, count(id, "UnlistenedCount"));
        domain.setPosition(first, 60000);
        assertEquals(1, count(id, "UnlistenedCount"));

        // Two automatic downloads, one more than podcast_download_count allows: the older goes.
        File a = downloaded(first, false);
        File b = downloaded(second, false);
        SettingsUtils.setPodcastDownloadCount(app, 1);
        PodcastUpdateService.enforceAutoDownloadLimit(app);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(1, count(id, "DownloadedCount"));

        // Unsubscribing drops the downloads too, so the podcast leaves the subscribed list.
        send("unsubscribe", "podcast_id", id);
        PodcastStart.waitUntil(app, "the downloads deleted", () -> count(id, "DownloadedCount") == 0);
        assertFalse(b.exists());
        assertEquals(0, ContentUtils.getCount(app, NGPodcastStore.Podcast.getSubscribedPodcastsUri()));
    }

    private File downloaded(long episodeId, boolean pinned) throws Exception {
        File file = File.createTempFile("episode", ".mp3", app.getFilesDir());
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ContentValues values = new ContentValues();
        values.put("Location", file.getPath());
        values.put("Pinned", pinned);
        app.getContentResolver().update(NGPodcastStore.Episode.getEpisodeUri(episodeId), values, null, null);
        return file;
    }

    @Test
    public void refusedCredentialsAreReportedWithTheUserName() throws Exception {
        String url = feeds.url() + "/private/city.xml";
        send("subscribe", "podcast_url", url);
        Intent asked = broadcasts.stream().filter(i -> i.getAction().endsWith("auth_required")).findFirst().get();
        long id = podcast(url);
        assertEquals(id, asked.getLongExtra("podcast_id", -1));
        assertNull(asked.getStringExtra("username"));

        broadcasts.clear();
        send("update_feed", "podcast_id", id, "username", "listener", "password", "wrong");
        Intent refused = broadcasts.stream().filter(i -> i.getAction().endsWith("auth_required")).findFirst().get();
        assertEquals("listener", refused.getStringExtra("username"));
        assertEquals(0, count(id, "EpisodeCount"));

        send("update_feed", "podcast_id", id, "username", "listener", "password", "secret");
        assertEquals(2, count(id, "EpisodeCount"));
    }

    @Test
    public void theRefreshAlarmFollowsTheSettingAndUpdatesTheSubscriptions() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Set when the App started: podcast_refresh_interval, 12 hours unless set.
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);
        SettingsUtils.setPodcastRefreshInterval(app, 2);
        PodcastUpdateService.scheduleUpdates(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.interval);

        String url = feeds.url() + "/harbour.xml";
        send("subscribe", "podcast_url", url);
        feeds.replaced.put("/harbour.xml", "harbour-later.xml");
        long before = updates();
        alarms.fireAlarm(alarm);
        PodcastStart.waitUntil(app, "the alarm's update", () -> {
            PodcastStart.runStartedServices(app);
            return updates() > before;
        });
        assertEquals(3, count(podcast(url), "EpisodeCount"));
        assertEquals(1, count(podcast(url), "NewCount"));
    }
}
