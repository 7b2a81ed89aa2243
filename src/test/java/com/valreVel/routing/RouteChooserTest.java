package com.valreVel.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BaseActivity;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.routing.FireProvider;
import com.valreVel.start.LocalNetwork;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.devices.AirPlayReceiver;
import standin.devices.FireTvPlayer;
import standin.devices.UpnpRenderer;

/** The route button's chooser, with an AirPlay receiver, a UPnP renderer and a Fire TV announced on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RouteChooserTest {

    /** The SSDP port of this test's renderer: its own, so that programs in other processes don't see it. */
    private static final int SSDP_PORT = freeUdpPort();

    private static int freeUdpPort() {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (java.net.SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    private AirPlayReceiver airPlay;
    private UpnpRenderer upnp;
    private FireTvPlayer fireTv;

    @Before
    public void announceDevices() throws Exception {
        LocalNetwork.take();
        Routes.leaveRouter(null);
        airPlay = new AirPlayReceiver(InetAddress.getLoopbackAddress(), "Kitchen", "AirPort10,115");
        System.setProperty("platinum.ssdp.port", String.valueOf(SSDP_PORT));
        upnp = new UpnpRenderer(InetAddress.getLoopbackAddress(), SSDP_PORT, "Living Room TV");
        fireTv = new FireTvPlayer(InetAddress.getLoopbackAddress(), "Den");
    }

    @After
    public void removeDevices() throws Exception {
        try {
            if (airPlay != null) airPlay.close();
            if (upnp != null) upnp.close();
            if (fireTv != null) fireTv.close();
            Routes.leaveRouter(RuntimeEnvironment.getApplication());
        } finally {
            LocalNetwork.release();
        }
    }

    private FragmentActivity startHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Routes.joinLoopbackWifi(app);
        FragmentActivity home = StartHelper.start(app);
        Routes.joinLoopbackWifi(app);
        return home;
    }

    @Test
    public void chooserListsTheAnnouncedDevices() throws Exception {
        FragmentActivity home = startHome();
        Dialog chooser = Routes.openChooser(home);
        Routes.waitFor("the three devices in the chooser", () -> Routes.listed(chooser).containsAll(List.of("Kitchen", "Living Room TV", "Den")));
        MediaRouter.RouteInfo den = MediaRouter.getInstance(home).getRoutes().stream().filter(r -> r.getName().equals("Den")).findFirst().get();
        assertEquals("Fire TV", den.getDescription());
        assertTrue(den.getProvider().getProviderInstance() instanceof FireProvider);
    }

    /** Unpaid, the Fire TV's route is dropped for the default route and billing, which finds no store, is asked for the Fire TV product. */
    @Test
    public void selectingTheFireTvAsksBillingForItsProduct() throws Exception {
        FragmentActivity home = startHome();
        Dialog chooser = Routes.openChooser(home);
        Routes.waitFor("the Fire TV in the chooser", () -> Routes.listed(chooser).contains("Den"));
        ShadowLog.clear();
        Routes.choose(chooser, "Den");
        assertTrue(MediaRouter.getInstance(home).getSelectedRoute().isDefault());
        assertNull(shadowOf(home).getNextStartedActivity());
        // the product query waits for the billing connection, which fails: no store here
        Runnable query = ((BaseActivity) home).pendingBillingRequest;
        Object products = null;
        for (Field captured : query.getClass().getDeclaredFields()) {
            captured.setAccessible(true);
            if (captured.get(query) instanceof List) products = captured.get(query);
        }
        assertEquals(List.of("firetv"), products);
        Routes.waitFor("billing's answer", () -> ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(l -> l.msg.equals("billing setup error 3")));
    }

    /** Unpaid, each device's route is dropped for the default route and the store opens. */
    @Test
    public void selectingEachDeviceShowsItsGate() throws Exception {
        FragmentActivity home = startHome();
        MediaRouter router = MediaRouter.getInstance(home);
        for (String name : new String[] {"Kitchen", "Living Room TV"}) {
            Dialog chooser = Routes.openChooser(home);
            Routes.waitFor(name + " in the chooser", () -> Routes.listed(chooser).contains(name));
            Routes.choose(chooser, name);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(name, StoreActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(name, router.getSelectedRoute().isDefault());
            chooser.dismiss();
        }
    }

    /** Radio can't go to a UPnP renderer: the toast says so and playback stays on the phone. */
    @Test
    public void radioOnTheUpnpRendererFallsBackWithTheToast() throws Exception {
        FragmentActivity home = startHome();
        BasePlayerActivity player = (BasePlayerActivity) home;
        // as the radio screen queues a station it lists
        Routes.waitFor("the player service", () -> BasePlayerActivity.getPlayerService(player) != null);
        player.playQueueWhenReady(new RadioTimeHelper.RadioPlayQueue("s24862"), true);
        Routes.waitFor("the radio queue", () -> BasePlayerActivity.getPlayerService(player).getPlayQueue() instanceof RadioTimeHelper.RadioPlayQueue);
        Dialog chooser = Routes.openChooser(home);
        Routes.waitFor("the renderer in the chooser", () -> Routes.listed(chooser).contains("Living Room TV"));
        Routes.choose(chooser, "Living Room TV");
        assertEquals(home.getString(R.string.casting_radio), ShadowToast.getTextOfLatestToast());
        assertTrue(MediaRouter.getInstance(home).getSelectedRoute().isDefault());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A renderer that says goodbye leaves the open chooser; the other device stays. */
    @Test
    public void deviceThatLeavesDropsFromTheChooser() throws Exception {
        FragmentActivity home = startHome();
        Dialog chooser = Routes.openChooser(home);
        Routes.waitFor("both devices in the chooser",
                () -> Routes.listed(chooser).contains("Kitchen") && Routes.listed(chooser).contains("Living Room TV"));
        upnp.close();
        upnp = null;
        Routes.waitFor("the renderer gone from the chooser", () -> !Routes.listed(chooser).contains("Living Room TV"));
        assertTrue(Routes.listed(chooser).contains("Kitchen"));
    }

    /**
     * An AirPlay receiver that leaves is dropped when discovery starts again (the screen comes back):
     * the provider forgets its devices when discovery stops, and only those that answer return.
     */
    @Test
    public void airPlayReceiverThatLeftIsGoneWhenTheScreenReturns() throws Exception {
        FragmentActivity home = startHome();
        Dialog chooser = Routes.openChooser(home);
        Routes.waitFor("both devices in the chooser",
                () -> Routes.listed(chooser).contains("Kitchen") && Routes.listed(chooser).contains("Living Room TV"));
        chooser.dismiss();
        airPlay.close();
        airPlay = null;
        StartHelper.controller.pause().stop();
        FragmentActivity back = startHome();
        Dialog again = Routes.openChooser(back);
        Routes.waitFor("the renderer in the chooser again", () -> Routes.listed(again).contains("Living Room TV"));
        assertFalse(Routes.listed(again).contains("Kitchen"));
    }
}
