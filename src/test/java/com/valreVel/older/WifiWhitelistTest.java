package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.valreVel.upnp.WifiWhitelist;
import com.valreVel.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.Map;

/** The AirSync Wi-Fi whitelist: the receiver the manifest declares records the networks it is told of. */
@RunWith(RobolectricTestRunner.class)
public class WifiWhitelistTest {

    /** The device on the Wi-Fi network "HomeNet" (network id 7). */
    private static WifiInfo joinWifi(Application app, int networkId, String ssid) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setNetworkId(networkId);
        shadowOf(wifi).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        return wifi;
    }

    private static void broadcast(Application app, Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification waitForNotification(Application app, int id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100; i++) {
            Notification n = shadowOf(nm).getNotification(id);
            if (n != null) return n;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void syncPairingRecordsTheCurrentNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = joinWifi(app, 7, "HomeNet");
        broadcast(app, new Intent("com.valreVel.intent.action.SYNC_PAIRED"));
        Map<String, String> expected = new HashMap<>();
        expected.put("7", wifi.getSSID());
        assertEquals(expected, WifiWhitelist.getWhitelist(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.valreVel.intent.action.WIFI_WHITELIST_CHANGED".equals(i.getAction())));
        assertTrue(WifiWhitelist.isWhitelisted(app, null));
    }

    @Test
    public void newNetworkIsOfferedOnceAndRemovalNeedsAKnownId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = joinWifi(app, 3, "Cafe");
        NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Joining a network that is not whitelisted offers it in a notification naming it.
        broadcast(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        Notification offer = waitForNotification(app, 300);
        assertNotNull(offer);
        assertTrue(String.valueOf(offer.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Cafe"));
        // Dismissing it records the network as notified, without whitelisting it.
        broadcast(app, new Intent("com.valreVel.intent.action.WIFI_WHITELIST_NOTIFICATION_CLEARED").putExtra("WifiInfo", wifi));
        assertEquals("3", PreferenceHelper.getString(app, "UPnPWiFiNotifiedList", null));
        assertFalse(WifiWhitelist.isWhitelisted(app, wifi));
        // Whitelisting it removes the notification; an unknown id removes nothing.
        WifiWhitelist.addToWhitelist(app, wifi);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(300));
        assertFalse(WifiWhitelist.removeFromWhitelist(app, "9"));
        assertTrue(WifiWhitelist.removeFromWhitelist(app, "3"));
        assertTrue(WifiWhitelist.getWhitelist(app).isEmpty());
    }
}
