package com.valreVel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;

import com.valreVel.androidPlayer.magicradio.MRActivity;
import com.valreVel.androidPlayer.magicradio.MRArtworkService;
import com.valreVel.androidPlayer.magicradio.MRStationManagerService;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;
import com.valreVel.providers.magicradio.shared.StationUris;
import com.valreVel.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.EldaviaServer;

/** A Magic Radio station made from a library album (its songs looked up on the Eldavia service), shown on the Magic Radio screen. */
@RunWith(RobolectricTestRunner.class)
public class MagicRadioStationTest {
    private static final String CREATE = "com.valreVel.androidPlayer.magicradio.station.create";

    private EldaviaServer server;

    @Before
    public void startService() throws Exception {
        MagicRadioDevice.newProcess(RuntimeEnvironment.getApplication());
        server = MagicRadioDevice.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the IntentService Android starts for the intent until its worker has handled it. */
    private static void runIntentService(Application app, Intent intent) throws Exception {
        IntentService service = MagicRadioDevice.startService(app, intent, 1);
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(service)).idle();
    }

    @Test
    public void albumStationIsMadeFromItsSongsAndListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.addLibraryTrack(app, 1, "The Lanterns", "Northern Songs", "First Light");
        MagicRadioDevice.addLibraryTrack(app, 1, "The Lanterns", "Northern Songs", "Harbour Wall");
        MagicRadioDevice.addLibraryTrack(app, 1, "The Lanterns", "Northern Songs", "Unheard Of");
        List<Intent> received = MagicRadioDevice.listen(app, CREATE + ".result");

        MRStationManagerService.startStation(app, StationType.Album, 1, false, true);
        runIntentService(app, MagicRadioDevice.startedService(app, MRStationManagerService.class));
        MagicRadioDevice.await(() -> !received.isEmpty());

        assertTrue(received.get(0).getBooleanExtra("ActionResult", false));
        long station = received.get(0).getLongExtra("StationId", -1);
        try (Cursor c = app.getContentResolver().query(StationUris.getStationUri(station), new String[] {"Type", "Name", "Seed"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(StationType.Album.Value(), c.getInt(0));
            assertEquals("Northern Songs", c.getString(1));
            // The service knows two of the album's songs.
            assertEquals("SO1,SO2", c.getString(2));
        }
        Intent artwork = MagicRadioDevice.startedService(app, MRArtworkService.class);
        assertNotNull(artwork);
        assertEquals(station, artwork.getLongExtra("StationId", -1));

        // The Magic Radio screen lists it.
        Intent screen = new Intent().setClassName(app, MRActivity.class.getName());
        ResolveInfo info = app.getPackageManager().resolveActivity(screen, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("the manifest declares no Magic Radio screen", info);
        MRActivity activity = Robolectric.buildActivity(MRActivity.class, screen).setup().get();
        MagicRadioDevice.await(() -> Launcher.shownText(activity.getWindow().getDecorView()).contains("Northern Songs"));
        assertEquals(List.of("Northern Songs", "The Lanterns"), Launcher.shownText(activity.findViewById(android.R.id.list)));
    }

    @Test
    public void anArtistUnknownToTheLibraryMakesNoStation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> received = MagicRadioDevice.listen(app, CREATE + ".result");

        runIntentService(app, new Intent(CREATE).setPackage(app.getPackageName()).putExtra("StationType", StationType.Artist.Value()).putExtra("ItemId", 7L));
        MagicRadioDevice.await(() -> !received.isEmpty());

        assertFalse(received.get(0).getBooleanExtra("ActionResult", true));
        try (Cursor c = app.getContentResolver().query(StationUris.getContentUri(), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
