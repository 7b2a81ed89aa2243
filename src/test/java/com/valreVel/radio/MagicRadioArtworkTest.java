package com.valreVel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.androidPlayer.ArtworkKeyV2;
import com.valreVel.androidPlayer.magicradio.MRCatalogManagerService;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.Size;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.server.EldaviaServer;

/** Magic Radio's artwork service: a station's mosaic from the songs its Eldavia session plays, a song's cover from its URL. */
@RunWith(RobolectricTestRunner.class)
public class MagicRadioArtworkTest {
    private static final String STATION = "com.valreVel.androidPlayer.magicradio.artwork.station";
    private static final String SONG = "com.valreVel.androidPlayer.magicradio.artwork.song";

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

    private static Intent run(Application app, Intent intent, String resultAction) throws Exception {
        List<Intent> received = MagicRadioDevice.listen(app, resultAction);
        MagicRadioDevice.startService(app, intent.setPackage(app.getPackageName()), 1);
        MagicRadioDevice.await(() -> !received.isEmpty());
        return received.get(0);
    }

    private static void assertStored(Application app, String path, Size size) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        assertEquals(path, DtMagicRadioStore.getPixelSize(app, size), o.outWidth);
    }

    @Test
    public void stationArtworkIsMadeFromTheSongsOfItsSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.addAccount(app);
        server.subscribers.add(MagicRadioDevice.EMAIL);
        long station = MagicRadioDevice.addStation(app, StationType.Artist.Value(), "AR1", null, "The Lanterns");

        Intent result = run(app, new Intent(STATION + ".create").putExtra("StationId", station), STATION + ".result");

        assertTrue(result.getBooleanExtra("ActionResult", false));
        assertEquals(new ArtworkKeyV2(ArtKind.MagicRadioStation, station), result.getParcelableExtra("ResultArtworkKey"));
        for (Size size : Size.values())
            assertStored(app, DtMagicRadioStore.getStationFilePathForSize(station, size), size);
        // A session seeded with the artist, four songs from it (each with its release image), then the session ends.
        List<String> methods = new ArrayList<>();
        for (String request : server.requests) methods.add(request.substring(0, request.indexOf(' ')));
        assertEquals(List.of("playlist/dynamic/create", "playlist/dynamic/next", "playlist/dynamic/next", "playlist/dynamic/next",
                "playlist/dynamic/next", "catalog/delete"), methods);
        assertTrue(server.requests.get(0), server.requests.get(0).contains("artist_id=[AR1]"));
    }

    @Test
    public void songArtworkIsStoredInEachSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent result = run(app, new Intent(SONG + ".create").putExtra("SongId", "SO1")
                .putExtra("SongArtworkUrl", server.getUrl() + "/image/cover.jpg"), SONG + ".result");

        assertTrue(result.getBooleanExtra("ActionResult", false));
        assertEquals(new ArtworkKeyV2(ArtKind.MagicRadio, "SO1"), result.getParcelableExtra("ResultArtworkKey"));
        for (Size size : Size.values())
            assertTrue(new File(DtMagicRadioStore.getSongFilePathForSize("SO1", size)).length() > 0);
    }

    @Test
    public void withoutSubscriptionOrWithALostCatalogTheStationGetsNoArtwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.addAccount(app);
        long station = MagicRadioDevice.addStation(app, StationType.Artist.Value(), "AR1", null, "The Lanterns");

        // Not subscribed: the service gives the songs without their partner tracks, so there are no images.
        Intent result = run(app, new Intent(STATION + ".create").putExtra("StationId", station), STATION + ".result");
        assertFalse(result.getBooleanExtra("ActionResult", true));
        assertNull(result.getParcelableExtra("ResultArtworkKey"));
        assertFalse(new File(DtMagicRadioStore.getStationFilePathForSize(station, Size.Big)).exists());

        // The user's song catalog is gone from the service: the catalogs are forgotten and made again.
        server.subscribers.add(MagicRadioDevice.EMAIL);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MagicRadioSongCatalogId", "CA404").commit();
        result = run(app, new Intent(STATION + ".create").putExtra("StationId", station), STATION + ".result");
        assertFalse(result.getBooleanExtra("ActionResult", true));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("MagicRadioSongCatalogId", null));
        Intent update = MagicRadioDevice.startedService(app, MRCatalogManagerService.class);
        assertNotNull(update);
        assertEquals("com.valreVel.androidPlayer.magicradio.catalog.update", update.getAction());
    }
}
