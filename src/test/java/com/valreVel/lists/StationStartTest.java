package com.valreVel.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;

import com.valreVel.androidPlayer.magicradio.MRActivity;
import com.valreVel.androidPlayer.magicradio.MRStationManagerService;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore;
import com.valreVel.providers.magicradio.shared.StationUris;
import com.valreVel.providers.media.shared.DtMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Magic Radio station started from an artist of the library: the station is made, named after the artist, and listed. */
@RunWith(RobolectricTestRunner.class)
public class StationStartTest {

    @Test
    public void artistStationIsMadeAndListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        long kaiHolm;
        try (Cursor c = app.getContentResolver().query(DtMediaStore.Artist.CONTENT_URI, new String[] {"_id"}, "Name=?", new String[] {"Kai Holm"}, null)) {
            assertTrue(c.moveToFirst());
            kaiHolm = c.getLong(0);
        }
        MRStationManagerService.startStation(app, DtMagicRadioStore.StationType.Artist, kaiHolm, false, true);

        // Android starts the service the manifest declares for the intent and runs it on its worker thread
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !start.getComponent().getClassName().equals(MRStationManagerService.class.getName()))
            start = shadowOf(app).getNextStartedService();
        ResolveInfo info = app.getPackageManager().resolveService(start, 0);
        assertNotNull("the manifest declares no service for " + start, info);
        Lists.Broadcasts results = new Lists.Broadcasts(app, MRStationManagerService.STATION_CREATE_RESULT);
        IntentService service = Robolectric.buildService(MRStationManagerService.class, start).create().startCommand(0, 1).get();
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();

        long stationId = results.last().getLongExtra("stationId", -1);
        try (Cursor c = app.getContentResolver().query(StationUris.CONTENT_URI, new String[] {"_id", "Type", "Name", "Seed"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(stationId, c.getLong(0));
            assertEquals(DtMagicRadioStore.StationType.Artist.Value(), c.getInt(1));
            assertEquals("Kai Holm", c.getString(2));
            assertEquals(String.valueOf(kaiHolm), c.getString(3));
        }

        MRActivity stations = Lists.<MRActivity>activity(app, new Intent(app, MRActivity.class)).get();
        Lists.await(() -> Lists.text(stations).contains("Kai Holm"));
        assertTrue(Lists.text(stations).toString(), Lists.text(stations).contains("Kai Holm"));
    }
}
