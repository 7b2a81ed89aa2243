package com.valreVel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.MatrixCursor;

import com.eldavia.api.v4.EldaViaException;
import com.eldavia.api.v4.m;
import com.eldavia.api.v4.n;
import com.valreVel.androidPlayer.magicradio.EldaviaBroker;
import com.valreVel.androidPlayer.magicradio.EldaviaBroker$MagicRadioException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.EldaviaServer;

/** The broker's rules for what it sends to the Eldavia service and what it takes back (the stand-in server on this machine). */
@RunWith(RobolectricTestRunner.class)
public class EldaviaBrokerTest {
    private EldaviaServer server;

    @Before
    public void startServer() throws Exception {
        server = MagicRadioDevice.startServer();
        EldaviaBroker.setUserId(MagicRadioDevice.EMAIL);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadedTracksSkipUnknownTitlesAndDuplicatesAndScaleRatings() throws Exception {
        String id = EldaviaBroker.newClient().createCatalog("taste", "song").getId();
        MatrixCursor library = new MatrixCursor(new String[] {"Title", "ArtistName", "Rating", "PlayCount"});
        library.addRow(new Object[] {"First Light", "The Lanterns", 55, 3});
        library.addRow(new Object[] {"<Unknown>", "The Lanterns", 80, 1});
        library.addRow(new Object[] {"", "City Lights", 80, 1});
        library.addRow(new Object[] {"Night Bus", null, 150, 0});
        library.addRow(new Object[] {"First Light", "The Lanterns", 9, 7});
        n catalog = EldaviaBroker.getCatalog(id);

        EldaviaBroker.uploadTracks(catalog, library, 0, 5);

        Map<String, JSONObject> items = new HashMap<>();
        for (JSONObject item : server.items(id)) items.put(item.getString("song_name"), item);
        assertEquals(2, items.size());
        JSONObject first = items.get("First Light");
        assertEquals(EldaviaBroker.md5Hex("First LightThe Lanterns"), first.getString("item_id"));
        assertEquals(5, first.getInt("rating"));
        assertEquals(3, first.getInt("play_count"));
        JSONObject night = items.get("Night Bus");
        assertEquals("", night.getString("artist_name"));
        assertEquals(10, night.getInt("rating"));
        assertFalse(night.has("play_count"));
    }

    @Test
    public void stationsNeedASeedAndCatalogPlaylistsNeedTheSubscription() throws Exception {
        try {
            EldaviaBroker.buildRadioStation(null, null, null, null, null, true, "US");
            fail();
        } catch (EldaViaException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        assertEquals(List.of(), server.requests);

        String id = EldaviaBroker.newClient().createCatalog("taste", "song").getId();
        EldaviaBroker.sessionCatalogs = new String[] {id};
        try {
            EldaviaBroker.createDefaultCatalogPlaylist("folk");
            fail();
        } catch (EldaViaException expected) {
            assertTrue(expected.getCause() instanceof EldaviaBroker$MagicRadioException);
        }

        server.subscribers.add(MagicRadioDevice.EMAIL);
        List<m> songs = EldaviaBroker.createDefaultCatalogPlaylist("folk").a();
        assertEquals(List.of("First Light", "Harbour Wall"), List.of(songs.get(0).b(), songs.get(1).b()));
        assertTrue(songs.get(0).c("7digital-US").a().endsWith("/image/cover.jpg"));
    }
}
