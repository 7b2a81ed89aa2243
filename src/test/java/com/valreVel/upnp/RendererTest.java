package com.valreVel.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.androidPlayer.R;
import com.valreVel.androidPlayer.SettingsUtils;
import com.valreVel.androidPlayer.ValreVelApplication;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.db.MediaDatabase;
import com.valreVel.start.Launcher;
import com.valreVel.start.LocalNetwork;
import com.valreVel.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.devices.AirPlayReceiver;
import standin.devices.UpnpRenderer;

/**
 * The older video player and the renderers it can send a video to: it plays a library video, and
 * the renderer manager finds the UPnP and AirPlay devices on the Wi-Fi network (stand-ins on the
 * loopback address), behind the UPnP setting that the pro key gates.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    private AirPlayReceiver airPlay;
    private UpnpRenderer upnp;

    @Before
    public void takeTheNetwork() throws Exception {
        LocalNetwork.take();
    }

    @After
    public void removeDevices() throws Exception {
        try {
            if (airPlay != null) airPlay.close();
            if (upnp != null) upnp.close();
        } finally {
            LocalNetwork.release();
        }
    }

    /** The device is on a Wi-Fi network whose address is this machine's loopback address. */
    static NetworkInfo joinLoopbackWifi(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setNetworkId(3);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        return info;
    }

    /** A video in the library (the media table the older screens read through dtmedia): its id. */
    static long addVideo(Application app, String title, long durationMs, Long lastPlayPosition) {
        Intent intent = new Intent(app, MediaLibraryService.class);
        MediaLibraryService service = Robolectric.buildService(MediaLibraryService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MediaLibraryService.class), service.onBind(intent));
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration, LastPlayPosition)"
                + " VALUES (?, 1, 1000, 1, ?, ?, 0, 0, 0, 0, ?, ?, ?)",
                new Object[] {"sig-" + title, title, title.toLowerCase(), new File("src/test/resources/media/Movies/Test Clip.mp4").getAbsolutePath(),
                        durationMs, lastPlayPosition});
        android.database.Cursor c = db.query("SELECT _id FROM Media WHERE Title = ?", new Object[] {title});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** The older video player from its intent, as MusicUtils sends it: the library item and its type. */
    static ActivityController<Activity> startVideo(Application app, long id) throws ClassNotFoundException {
        Intent intent = new Intent(app, com.valreVel.androidPlayer.VideoPlaybackActivity.class)
                .setDataAndType(Uri.parse("content://dtmedia/media/" + id), "video/mp4");
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("the manifest declares no activity for " + intent, info);
        @SuppressWarnings("unchecked")
        Class<Activity> c = (Class<Activity>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(c, intent).setup();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    static List<String> rendererNames(MediaRendererManager manager) {
        List<String> names = new ArrayList<>();
        for (MediaRenderer r : manager.getRenderers(null)) names.add(r.getName());
        return names;
    }

    private static int freeUdpPort() throws Exception {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void videoPlaysAndTheRenderersOnWifiAreFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        NetworkInfo wifiUp = joinLoopbackWifi(app);
        int ssdpPort = freeUdpPort();
        System.setProperty("platinum.ssdp.port", String.valueOf(ssdpPort));
        upnp = new UpnpRenderer(InetAddress.getLoopbackAddress(), ssdpPort, "Living Room");
        airPlay = new AirPlayReceiver(InetAddress.getLoopbackAddress(), "Den", "AppleTV3,2");
        long id = addVideo(app, "Test Clip", 10000, null);
        PrefUtils.setBoolPref(app, SettingsUtils.UPNP_ENABLED, true);
        app.sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_PAIRED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WifiWhitelist.isWhitelisted(app, null));

        Activity player = startVideo(app, id).get();
        VideoView view = player.findViewById(R.id.surface_view);
        ShadowVideoView video = shadowOf(view);
        assertEquals("content://dtmedia/media/" + id, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The user turned UPnP on, on this (whitelisted) network, but unpaid the setting reads as
        // off: the player's subscription starts no search.
        assertFalse(SettingsUtils.isPreferenceSaved(app));
        MediaRendererManager manager = ValreVelApplication.getInstance(player).getRendererManager();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Android Player"), rendererNames(manager));

        // The Wi-Fi network comes up: the manager searches for its subscriber.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiUp));
        waitFor("both devices found", () -> rendererNames(manager).containsAll(Arrays.asList("Living Room", "Den")));
        // the local player first, then by name
        assertEquals(Arrays.asList("Android Player", "Den", "Living Room"), rendererNames(manager));
        assertEquals("UPnP", manager.getRenderer("UPnP", upnp.uuid).getType());

        // The "play to" button stays hidden: TwistTo is off unpaid.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View playTo = player.findViewById(R.id.airtwist);
        assertNotNull("the media controls are not shown", playTo);
        assertEquals(View.GONE, playTo.getVisibility());

        // A UPnP renderer that says goodbye leaves the list.
        upnp.close();
        upnp = null;
        waitFor("the UPnP renderer gone", () -> !rendererNames(manager).contains("Living Room"));
        assertEquals(Arrays.asList("Android Player", "Den"), rendererNames(manager));
    }
}
