package com.valreVel.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.cloudPlayer.StoreActivity;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.devices.AirPlayReceiver;
import standin.devices.UpnpRenderer;

/** The route button's chooser, with an AirPlay receiver and a UPnP renderer announced on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RouteChooserTest {

    private AirPlayReceiver airPlay;
    private UpnpRenderer upnp;

    @Before
    public void announceDevices() throws Exception {
        airPlay = new AirPlayReceiver(InetAddress.getLoopbackAddress(), "Kitchen", "AirPort10,115");
        upnp = new UpnpRenderer(InetAddress.getLoopbackAddress(), "Living Room TV");
    }

    @After
    public void removeDevices() throws Exception {
        if (airPlay != null) airPlay.close();
        if (upnp != null) upnp.close();
    }

    private FragmentActivity startHome() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
        try { Routes.waitFor("both devices in the chooser",
                () -> Routes.listed(chooser).contains("Kitchen") && Routes.listed(chooser).contains("Living Room TV")); } finally { System.out.println("ROUTES " + MediaRouter.getInstance(home).getRoutes() + " LISTED " + Routes.listed(chooser)); }
    }
}
