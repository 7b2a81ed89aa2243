package com.valreVel.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Podcast episode downloads from a server on this machine, through DownloadService and the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    Application app;
    Device device;
    FileServer server;
    byte[] body = new byte[200_000];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = new Device(app);
        new Random(7).nextBytes(body);
        server = new FileServer(body);
        // the task list is the service's static queue: start each test with an empty one
        DownloadService.getTasks().clear();
        DownloadService.mainHandler = null;
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
    }

    @After
    public void tearDown() {
        server.release();
        server.stop();
    }

    long podcast(String title, String username, String password) {
        ContentValues v = new ContentValues();
        v.put("Title", title);
        v.put("FeedUrl", server.url("/feeds/" + title.replace(' ', '-') + ".xml"));
        v.put("Username", username);
        v.put("Password", password);
        Uri uri = app.getContentResolver().insert(NGPodcastStore.Podcast.getPodcastsUri(), v);
        assertNotNull("the podcast store takes the podcast", uri);
        return ContentUris.parseId(uri);
    }

    long episode(long podcastId, String title, String path) {
        ContentValues v = new ContentValues();
        v.put("PodcastId", podcastId);
        v.put("Title", title);
        v.put("SourceUri", server.url(path));
        v.put("Type", "audio/mpeg");
        v.put("Size", body.length);
        return ContentUris.parseId(app.getContentResolver().insert(NGPodcastStore.Episode.getEpisodesUri(), v));
    }

    String location(long episodeId) {
        try (Cursor c = app.getContentResolver().query(NGPodcastStore.Episode.getEpisodeUri(episodeId), new String[] {"Location"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    static DownloadService.DownloadTask task(long episodeId) {
        return DownloadService.findTask(1, episodeId);
    }

    static RecyclerView list(DownloadsActivity screen) {
        RecyclerView list = screen.getSupportFragmentManager().findFragmentByTag("DownloadsFragment").getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static View row(DownloadsActivity screen, String title) {
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.line1)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    DownloadsActivity openDownloadsFromTheNotification() throws Exception {
        Notification n = shadowOf(device.service(DownloadService.class.getName())).getLastForegroundNotification();
        assertNotNull("the download service shows its notification", n);
        return device.start(shadowOf(n.contentIntent).getSavedIntent());
    }

    @Test
    public void downloadFromThisMachineCompletesAndPauseResumeRemoveActOnTheDownloadsScreen() throws Exception {
        long cast = podcast("Local Cast", null, null);
        long one = episode(cast, "Episode One", "/held/one.mp3");
        long two = episode(cast, "Episode Two", "/open/two.mp3");

        // the first download is held by the server, so the second waits in the queue
        DownloadService.startPodcastEpisode(app, one, true);
        DownloadService.startPodcastEpisode(app, two, true);
        device.deliverServiceStarts();
        DownloadsActivity screen = openDownloadsFromTheNotification();
        Device.waitFor("both downloads to be queued", () -> task(one) != null && task(one).isRunning() && task(two) != null);
        View row = row(screen, "Episode Two");
        assertEquals(View.VISIBLE, row.findViewById(R.id.pause).getVisibility());

        row.findViewById(R.id.pause).performClick();
        assertTrue(task(two).isPaused());
        server.release();
        Device.waitFor("the first download to complete", () -> task(one).isCompleted());
        assertArrayEquals(body, Files.readAllBytes(new File(location(one)).toPath()));
        assertEquals(View.VISIBLE, row(screen, "Episode One").findViewById(R.id.check).getVisibility());
        assertTrue("a paused download stays paused", task(two).isPaused());
        assertEquals(null, location(two));
        row = row(screen, "Episode Two");
        assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());

        row.findViewById(R.id.download).performClick();
        device.deliverServiceStarts();
        Device.waitFor("the resumed download to complete", () -> task(two).isCompleted());
        assertArrayEquals(body, Files.readAllBytes(new File(location(two)).toPath()));
        assertEquals(View.VISIBLE, row(screen, "Episode Two").findViewById(R.id.check).getVisibility());

        // swiped away: the task leaves the queue and the screen
        RecyclerView list = list(screen);
        ItemTouchHelper.Callback swipe = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                swipe = (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        assertNotNull(swipe);
        swipe.onSwiped(list.getChildViewHolder(row(screen, "Episode One")), ItemTouchHelper.START);
        Device.idle();
        assertEquals(1, DownloadService.getTaskCount());
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(screen, "Episode Two").getVisibility());
    }

    @Test
    public void basicAndDigestDownloadsCompleteWithTheRightCredentialsAndReportTheAuthFailureWithWrongOnes() throws Exception {
        long good = podcast("Members Cast", FileServer.USER, FileServer.PASSWORD);
        long bad = podcast("Locked Cast", FileServer.USER, "wrong");
        long basic = episode(good, "Basic Episode", "/basic/a.mp3");
        long digest = episode(good, "Digest Episode", "/digest/b.mp3");
        long basicRefused = episode(bad, "Basic Refused", "/basic/c.mp3");
        long digestRefused = episode(bad, "Digest Refused", "/digest/d.mp3");

        List<Intent> authRequired = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                authRequired.add(intent);
            }
        }, new IntentFilter("com.valreVel.podcast.auth_required"));

        for (long id : new long[] {basic, digest, basicRefused, digestRefused}) {
            DownloadService.startPodcastEpisode(app, id, true);
        }
        device.deliverServiceStarts();
        Device.waitFor("the four downloads to end", () -> {
            for (long id : new long[] {basic, digest, basicRefused, digestRefused}) {
                DownloadService.DownloadTask t = task(id);
                if (t == null || !(t.isCompleted() || t.isFailed())) return false;
            }
            return true;
        });

        assertTrue(task(basic).isCompleted());
        assertTrue(task(digest).isCompleted());
        assertArrayEquals(body, Files.readAllBytes(new File(location(basic)).toPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(location(digest)).toPath()));
        for (long id : new long[] {basicRefused, digestRefused}) {
            assertTrue(task(id).isFailed());
            assertEquals("http error 401", task(id).getError().getMessage());
            assertEquals(null, location(id));
        }
        assertEquals(2, authRequired.size());
        for (Intent i : authRequired) {
            assertEquals(bad, i.getLongExtra("podcast_id", -1));
            assertEquals(FileServer.USER, i.getStringExtra("username"));
        }

        DownloadsActivity screen = openDownloadsFromTheNotification();
        String failed = ((TextView) row(screen, "Digest Refused").findViewById(R.id.line2)).getText().toString();
        assertEquals(app.getString(R.string.download_failed, "http error 401"), failed);
        assertEquals(View.VISIBLE, row(screen, "Digest Refused").findViewById(R.id.download).getVisibility());
        assertEquals(View.VISIBLE, row(screen, "Digest Episode").findViewById(R.id.check).getVisibility());
    }

    @Test
    public void autoDownloadWaitsOffWifiAndRunsWhenWifiComesUp() throws Exception {
        long cast = podcast("Auto Cast", null, null);
        long auto = episode(cast, "Auto Episode", "/open/auto.mp3");

        // an automatic download on mobile data, with cellular data not allowed (the default)
        DownloadService.startPodcastEpisode(app, auto, false);
        device.deliverServiceStarts();
        Device.waitFor("the download to wait for an allowed network", () -> task(auto) != null && task(auto).getState() == 2);
        assertEquals(null, location(auto));

        // Wi-Fi comes up: the program's network receiver sets waiting downloads going again
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        if (cm.getActiveNetwork() != null) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        Device.waitFor("the download to complete on Wi-Fi", () -> {
            try {
                device.deliverServiceStarts();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return task(auto).isCompleted();
        });
        assertArrayEquals(body, Files.readAllBytes(new File(location(auto)).toPath()));
    }
}
