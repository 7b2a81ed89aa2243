package com.valreVel.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.PowerManager;

import com.valreVel.androidPlayer.SettingsUtils;
import com.valreVel.util.NetUtils;

import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The UPnP media server (UPnPService with its content tree): it runs only with the pro key, so
 * unpaid, started from its intent on Wi-Fi with storage mounted, it stops itself and serves
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerGateTest {

    @Test
    public void mediaServerStopsWithoutTheProKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        RendererTest.joinLoopbackWifi(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, UPnPService.class);
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the manifest declares no UPnP service", info);

        // storage and Wi-Fi are there: only the pro key is missing
        assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
        assertTrue(NetUtils.isWifiConnected(app));
        assertFalse(SettingsUtils.isPreferenceSaved(app));

        ServiceController<UPnPService> controller = Robolectric.buildService(UPnPService.class, intent).create().startCommand(0, 1);
        assertTrue("the media server ran unpaid", shadowOf(controller.get()).isStoppedBySelf());
        // no request was answered: no lock is held
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock == null || !lock.isHeld());
    }
}
