package com.valreVel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valreVel.androidPlayer.magicradio.MRCatalogManagerService;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.server.EldaviaServer;

/** Magic Radio's catalog update: the library's and the stations' songs and artists go to the user's catalogs on the Eldavia service. */
@RunWith(RobolectricTestRunner.class)
public class MagicRadioCatalogTest {
    private static final String UPDATE = "com.valreVel.androidPlayer.magicradio.catalog.update";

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

    private static Set<String> field(List<JSONObject> items, String name) {
        Set<String> values = new TreeSet<>();
        for (JSONObject item : items) values.add(item.optString(name));
        return values;
    }

    @Test
    public void updateSendsLibraryAndStationsToTheUsersCatalogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.addAccount(app);
        MagicRadioDevice.addLibraryTrack(app, 1, "The Lanterns", "First Light");
        MagicRadioDevice.addLibraryTrack(app, 2, "City Lights", "Blue Hour");
        MagicRadioDevice.addStation(app, StationType.Song.Value(), "SO3", "Night Bus", "City Lights");
        MagicRadioDevice.addStation(app, StationType.Artist.Value(), "AR1", null, "The Lanterns");
        List<Intent> received = MagicRadioDevice.listen(app, UPDATE + ".started", UPDATE + ".complete", UPDATE + ".failed");

        MRCatalogManagerService service = MagicRadioDevice.startService(app, new Intent(UPDATE).setPackage(app.getPackageName()), 1);
        MagicRadioDevice.await(() -> received.size() >= 2 && shadowOf(service).isStoppedBySelf());

        assertEquals(UPDATE + ".started", received.get(0).getAction());
        assertEquals(UPDATE + ".complete", received.get(1).getAction());
        String songs = PreferenceManager.getDefaultSharedPreferences(app).getString("MagicRadioSongCatalogId", null);
        String artists = PreferenceManager.getDefaultSharedPreferences(app).getString("MagicRadioItemCatalogId", null);
        assertEquals("song", server.catalogs.get(songs).getString("type"));
        assertEquals(Set.of("Blue Hour", "First Light", "Night Bus"), field(server.items(songs), "song_name"));
        assertEquals(Set.of("City Lights", "The Lanterns"), field(server.items(artists), "artist_name"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("MagicRadioCatalogsUpdated", 0) > 0);
    }

    @Test
    public void withoutAnAccountOrWithAnEmptyStationListTheUpdateFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.addLibraryTrack(app, 1, "The Lanterns", "First Light");
        MagicRadioDevice.addStation(app, StationType.Song.Value(), "SO3", "Night Bus", "City Lights");
        MagicRadioDevice.addStation(app, StationType.Artist.Value(), "AR1", null, "The Lanterns");
        List<Intent> received = MagicRadioDevice.listen(app, UPDATE + ".started", UPDATE + ".complete", UPDATE + ".failed");

        // No account on the device: nothing is asked of the service.
        MRCatalogManagerService.startCatalogUpdate(app);
        MagicRadioDevice.startService(app, MagicRadioDevice.startedService(app, MRCatalogManagerService.class), 1);
        MagicRadioDevice.await(() -> received.size() >= 2);
        assertEquals(UPDATE + ".failed", received.get(1).getAction());
        assertEquals(List.of(), server.requests);

        // With the account, but no artist station: the songs go, the Magic Radio artists are missing, so it fails too.
        MagicRadioDevice.addAccount(app);
        app.getContentResolver().delete(android.net.Uri.parse("content://dtmagicradio/stations"), "Type = ?", new String[] {"" + StationType.Artist.Value()});
        MagicRadioDevice.startService(app, new Intent(UPDATE).setPackage(app.getPackageName()), 2);
        MagicRadioDevice.await(() -> received.size() >= 4);
        assertEquals(UPDATE + ".failed", received.get(3).getAction());
        String songs = PreferenceManager.getDefaultSharedPreferences(app).getString("MagicRadioSongCatalogId", null);
        assertEquals(Set.of("First Light", "Night Bus"), field(server.items(songs), "song_name"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("MagicRadioCatalogsUpdated", 0));
    }
}
