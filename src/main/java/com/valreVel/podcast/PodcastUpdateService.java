package com.valreVel.podcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.Log;
import com.valreVel.util.MiscUtils;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.jdom2.Element;

/**
 * Subscribes to podcast feeds, fetches and parses them into the podcast provider, and downloads
 * and deletes episodes. Each request runs on the service's worker thread, one at a time, and sends
 * the broadcasts the podcast screens listen for. scheduleUpdates sets the repeating alarm that
 * starts it.
 */
public class PodcastUpdateService extends Service {

    private static final String TAG = "PodcastUpdateService";

    public static final String ACTION_UPDATE = "com.valreVel.podcast.action.UPDATE";

    public static final String ACTION_SUBSCRIBE = "com.valreVel.podcast.subscribe";
    public static final String ACTION_UNSUBSCRIBE = "com.valreVel.podcast.unsubscribe";
    public static final String ACTION_UPDATE_FEED = "com.valreVel.podcast.update_feed";
    public static final String ACTION_UPDATE_SUBSCRIBED = "com.valreVel.podcast.update_subscribed_podcasts";
    public static final String ACTION_DOWNLOAD_EPISODE = "com.valreVel.podcast.download_episode";
    public static final String ACTION_DELETE_EPISODE = "com.valreVel.podcast.delete_episode";

    public static final String FEED_UPDATED = "com.valreVel.podcast.feed_updated";
    public static final String SUBSCRIBED_PODCASTS_UPDATED = "com.valreVel.podcast.subscribed_podcasts_updated";
    public static final String AUTH_REQUIRED = "com.valreVel.podcast.auth_required";

    public HandlerThread workerThread = null;
    public Handler workerHandler = null;

    /**
     * Podcast feed credentials are kept as the user typed them: nothing in this program encrypts
     * them, so there is nothing to undo.
     */
    public static String decryptCredential(String value) {
        return value;
    }

    /**
     * Keeps at most podcast_download_count automatically downloaded episodes per podcast: older
     * ones that the user did not download himself (Pinned) lose their file.
     */
    public static void enforceAutoDownloadLimit(Context context) {
        int limit = SettingsUtils.getPodcastDownloadCount(context);
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Long> podcastIds = ContentUtils.queryLongColumn(context, NGPodcastStore.Podcast.getPodcastsUri(), "_id", "DownloadedCount> 0", null, null);
        if (podcastIds == null) {
            return;
        }
        for (long podcastId : podcastIds) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId), new String[] {"_id"},
                        "Location IS NOT NULL AND Pinned=0", null, "PublicationDate DESC");
                if (cursor != null && cursor.moveToPosition(limit - 1)) {
                    while (cursor.moveToNext()) {
                        deleteEpisodeFile(context, cursor.getLong(0));
                    }
                }
            } finally {
                MiscUtils.closeCursor(cursor);
            }
        }
    }

    /**
     * Starts the service every podcast_refresh_interval hours (12 unless set); setting the alarm
     * again replaces the earlier one.
     */
    public static void scheduleUpdates(Context context) {
        long interval = SettingsUtils.getPodcastRefreshInterval(context) * AlarmManager.INTERVAL_HOUR;
        Intent intent = new Intent(ACTION_UPDATE, null, context, PodcastUpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    handleIntent((Intent) msg.obj);
                } catch (Exception e) {
                    Log.w(TAG, "error handling " + ((Intent) msg.obj).getAction(), e);
                }
                stopSelf(msg.arg1);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        workerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Starts one update delaySeconds from now.
     */
    public static void startAutoUpdate(Context context, int delaySeconds) {
        Intent intent = new Intent(ACTION_UPDATE, null, context, PodcastUpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delaySeconds * 1000L, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info(TAG, "onStartCommand: " + (intent != null ? intent.getAction() : null));
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        workerHandler.sendMessage(workerHandler.obtainMessage(0, startId, 0, intent));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void handleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        long podcastId = intent.getLongExtra("podcast_id", -1);
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");

        if (ACTION_SUBSCRIBE.equals(action)) {
            ArrayList<String> urls = intent.getStringArrayListExtra("podcast_urls");
            String url = intent.getStringExtra("podcast_url");
            if (url != null) {
                urls = new ArrayList<>();
                urls.add(url);
            }
            if (urls != null) {
                for (String feedUrl : urls) {
                    long id = getOrCreatePodcast(context, feedUrl);
                    if (id != -1) {
                        subscribe(context, id);
                    }
                }
            } else if (podcastId != -1) {
                subscribe(context, podcastId);
            }
            broadcast(context, new Intent(SUBSCRIBED_PODCASTS_UPDATED));
        } else if (ACTION_UNSUBSCRIBE.equals(action)) {
            String url = intent.getStringExtra("podcast_url");
            if (url != null) {
                podcastId = ContentUtils.queryLong(context, NGPodcastStore.Podcast.getPodcastsUri(), "_id", "FeedUrl=?", new String[] {url}, null, -1);
            }
            if (podcastId != -1) {
                unsubscribe(context, podcastId);
            }
            broadcast(context, new Intent(SUBSCRIBED_PODCASTS_UPDATED));
        } else if (ACTION_UPDATE_FEED.equals(action)) {
            if (podcastId != -1) {
                saveCredentials(context, podcastId, username, password);
                updateFeed(context, podcastId, intent.getBooleanExtra("mark_new", true));
            }
        } else if (ACTION_UPDATE_SUBSCRIBED.equals(action) || ACTION_UPDATE.equals(action)) {
            ArrayList<Long> ids = ContentUtils.queryLongColumn(context, NGPodcastStore.Podcast.getSubscribedPodcastsUri(), "_id", "SubscriptionCount> 0", null, null);
            if (ids != null) {
                for (long id : ids) {
                    updateFeed(context, id, intent.getBooleanExtra("mark_new", true));
                }
            }
            broadcast(context, new Intent(SUBSCRIBED_PODCASTS_UPDATED));
        } else if (ACTION_DOWNLOAD_EPISODE.equals(action)) {
            if (podcastId != -1) {
                saveCredentials(context, podcastId, username, password);
            }
            long[] episodeIds = intent.getLongArrayExtra("episode_ids");
            if (episodeIds == null) {
                episodeIds = new long[] {intent.getLongExtra("episode_id", -1)};
            }
            for (long episodeId : episodeIds) {
                if (episodeId != -1) {
                    DownloadService.startPodcastEpisode(context, episodeId, true);
                }
            }
        } else if (ACTION_DELETE_EPISODE.equals(action)) {
            long episodeId = intent.getLongExtra("episode_id", -1);
            if (episodeId != -1) {
                DownloadService.cancelTask(1, episodeId);
                deleteEpisodeFile(context, episodeId);
            }
        }
    }

    public static void broadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The podcast row for a feed URL, made when there is none yet. A URL that names no host, or
     * an other scheme than http(s), gives -1 and nothing is stored; a URL without a scheme is read
     * as http.
     */
    public static long getOrCreatePodcast(Context context, String feedUrl) {
        feedUrl = feedUrl.trim();
        if (!feedUrl.contains("://")) {
            feedUrl = "http://" + feedUrl;
        }
        if (HttpUrl.parse(feedUrl) == null) {
            Log.warn(TAG, "invalid feed url: " + feedUrl);
            return -1;
        }
        Uri podcastsUri = NGPodcastStore.Podcast.getPodcastsUri();
        long id = ContentUtils.queryLong(context, podcastsUri, "_id", "FeedUrl=?", new String[] {feedUrl}, null, -1);
        if (id == -1) {
            ContentValues values = new ContentValues();
            values.put("FeedUrl", feedUrl);
            values.put("Title", feedUrl);
            Uri uri = context.getContentResolver().insert(podcastsUri, values);
            if (uri != null) {
                id = Long.parseLong(uri.getLastPathSegment());
            }
        }
        return id;
    }

    public static void subscribe(Context context, long podcastId) {
        if (ContentUtils.getCount(context, NGPodcastStore.Subscription.getPodcastSubscriptionsUri(podcastId)) == 0) {
            ContentValues values = new ContentValues();
            values.put("PodcastId", podcastId);
            values.put("DateCreated", System.currentTimeMillis());
            context.getContentResolver().insert(NGPodcastStore.Subscription.getSubscriptionsUri(), values);
        }
        updateFeed(context, podcastId, false);
    }

    /**
     * Drops the subscription and the podcast's downloads, so that it leaves the subscribed list.
     */
    public static void unsubscribe(Context context, long podcastId) {
        context.getContentResolver().delete(NGPodcastStore.Subscription.getPodcastSubscriptionsUri(podcastId), null, null);
        DownloadService.cancelPodcast(podcastId);
        ArrayList<Long> downloaded = ContentUtils.queryLongColumn(context, NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId), "_id",
                "Location IS NOT NULL OR PartialLocation IS NOT NULL", null, null);
        if (downloaded != null) {
            for (long episodeId : downloaded) {
                deleteEpisodeFile(context, episodeId);
            }
        }
    }

    public static void deleteEpisodeFile(Context context, long episodeId) {
        Uri uri = NGPodcastStore.Episode.getEpisodeUri(episodeId);
        String location = ContentUtils.getStringValue(context, uri, "Location", null, null, null, null);
        String partial = ContentUtils.getStringValue(context, uri, "PartialLocation", null, null, null, null);
        if (location != null) {
            FileUtils.deletePath(location);
        }
        if (partial != null) {
            FileUtils.deletePath(partial);
        }
        ContentValues values = new ContentValues();
        values.putNull("Location");
        values.putNull("PartialLocation");
        values.put("Pinned", false);
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void saveCredentials(Context context, long podcastId, String username, String password) {
        if (username == null && password == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Username", username);
        values.put("Password", password);
        context.getContentResolver().update(NGPodcastStore.Podcast.getPodcastUri(podcastId), values, null, null);
    }

    /**
     * Fetches the podcast's feed with its stored credentials and stores the feed's details and the
     * episodes not stored yet (matched by their enclosure URL). Episodes found by a later update
     * are marked new when markNew is set. A 401 asks for credentials through auth_required; every
     * update ends with feed_updated for the podcast.
     */
    public static boolean updateFeed(Context context, long podcastId, boolean markNew) {
        ContentResolver resolver = context.getContentResolver();
        Uri podcastUri = NGPodcastStore.Podcast.getPodcastUri(podcastId);
        String feedUrl = null, title = null, username = null, password = null;
        long lastUpdate = 0;
        boolean subscribed = false;
        Cursor cursor = null;
        try {
            cursor = resolver.query(podcastUri, new String[] {"FeedUrl", "FullTitle", "Username", "Password", "LastUpdate", "SubscriptionCount"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                feedUrl = cursor.getString(0);
                title = cursor.getString(1);
                username = decryptCredential(cursor.getString(2));
                password = decryptCredential(cursor.getString(3));
                lastUpdate = cursor.getLong(4);
                subscribed = cursor.getInt(5) > 0;
            }
        } finally {
            MiscUtils.closeCursor(cursor);
        }
        if (feedUrl == null) {
            Log.warn(TAG, "no podcast " + podcastId);
            return false;
        }

        boolean updated = false;
        try {
            Request request = new Request.Builder().url(feedUrl).build();
            Response response = DownloadService.createClient(username, password).newCall(request).execute();
            try {
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Intent intent = new Intent(AUTH_REQUIRED);
                    intent.putExtra("podcast_id", podcastId);
                    intent.putExtra("podcast_title", title);
                    // A user name means the stored credentials were refused.
                    if (!TextUtils.isEmpty(username)) {
                        intent.putExtra("username", username);
                    }
                    broadcast(context, intent);
                } else if (!response.isSuccessful()) {
                    Log.warn(TAG, "feed " + feedUrl + ": http error " + response.code());
                } else {
                    SyndFeed feed = new SyndFeedInput().build(new StringReader(response.body().string()));
                    storeFeed(context, podcastId, feed, markNew && lastUpdate != 0, subscribed);
                    updated = true;
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "error updating " + feedUrl, e);
        }

        Intent intent = new Intent(FEED_UPDATED);
        intent.putExtra("podcast_id", podcastId);
        broadcast(context, intent);
        return updated;
    }

    public static void storeFeed(Context context, long podcastId, SyndFeed feed, boolean markNew, boolean subscribed) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues podcastValues = new ContentValues();
        if (!TextUtils.isEmpty(feed.getTitle())) {
            podcastValues.put("Title", feed.getTitle());
        }
        if (feed.getDescription() != null) {
            podcastValues.put("Description", feed.getDescription());
        }
        String author = feed.getAuthor();
        if (TextUtils.isEmpty(author)) {
            author = getForeignText(feed.getForeignMarkup(), "author");
        }
        if (!TextUtils.isEmpty(author)) {
            podcastValues.put("Author", author);
        }
        String imageUrl = null;
        for (Element ext : feed.getForeignMarkup()) {
            if ("image".equals(ext.getName()) && ext.getAttributeValue("href") != null) {
                imageUrl = ext.getAttributeValue("href");
                break;
            }
        }
        SyndImage image = feed.getImage();
        if (imageUrl == null && image != null) {
            imageUrl = image.getUrl();
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            podcastValues.put("ImageUri", imageUrl);
        }
        podcastValues.put("LastUpdate", System.currentTimeMillis());
        resolver.update(NGPodcastStore.Podcast.getPodcastUri(podcastId), podcastValues, null, null);

        Uri episodesUri = NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId);
        List<ContentValues> inserts = new ArrayList<>();
        for (SyndEntry entry : feed.getEntries()) {
            List<SyndEnclosure> enclosures = entry.getEnclosures();
            if (enclosures == null || enclosures.isEmpty() || TextUtils.isEmpty(enclosures.get(0).getUrl())) {
                continue;
            }
            SyndEnclosure enclosure = enclosures.get(0);
            String sourceUri = enclosure.getUrl().trim();
            if (ContentUtils.getCount(context, episodesUri, "SourceUri=?", new String[] {sourceUri}) > 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("PodcastId", podcastId);
            values.put("Title", entry.getTitle());
            values.put("SourceUri", sourceUri);
            values.put("Type", enclosure.getType());
            values.put("Size", enclosure.getLength());
            if (entry.getDescription() != null) {
                values.put("Synopsis", entry.getDescription().getValue());
            }
            Date date = entry.getPublishedDate() != null ? entry.getPublishedDate() : entry.getUpdatedDate();
            values.put("PublicationDate", date != null ? date.getTime() : System.currentTimeMillis());
            values.put("IsNew", markNew);
            inserts.add(values);
        }
        if (inserts.isEmpty()) {
            return;
        }
        resolver.bulkInsert(NGPodcastStore.Episode.getEpisodesUri(), inserts.toArray(new ContentValues[inserts.size()]));
        Log.info(TAG, "podcast " + podcastId + ": " + inserts.size() + " new episodes");

        // The newest podcast_download_count of the episodes just found are downloaded for
        // subscribed podcasts.
        if (subscribed) {
            int count = SettingsUtils.getPodcastDownloadCount(context);
            ArrayList<Long> ids = ContentUtils.queryLongColumn(context, episodesUri, "_id", "Location IS NULL", null, "PublicationDate DESC");
            if (ids == null) {
                return;
            }
            for (int i = 0; i < ids.size() && i < count; i++) {
                String sourceUri = ContentUtils.getStringValue(context, NGPodcastStore.Episode.getEpisodeUri(ids.get(i)), "SourceUri", null, null, null, null);
                for (ContentValues values : inserts) {
                    if (values.getAsString("SourceUri").equals(sourceUri)) {
                        DownloadService.startPodcastEpisode(context, ids.get(i), false);
                        break;
                    }
                }
            }
        }
    }

    public static String getForeignText(List<Element> elements, String name) {
        for (Element element : elements) {
            if (name.equals(element.getName())) {
                return element.getTextTrim();
            }
        }
        return null;
    }
}
