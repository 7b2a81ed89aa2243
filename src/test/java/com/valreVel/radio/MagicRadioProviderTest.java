package com.valreVel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;
import com.valreVel.providers.magicradio.shared.StationOrderUris;
import com.valreVel.providers.magicradio.shared.StationUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Magic Radio station provider (content://dtmagicradio), reached through the ContentResolver as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class MagicRadioProviderTest {

    private static List<String> names(ContentResolver resolver, Uri uri, String column, String order) {
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, order)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void stationsAreStoredOrderedAndObserved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.newProcess(app);
        ContentResolver resolver = app.getContentResolver();
        final List<Uri> changed = Collections.synchronizedList(new ArrayList<Uri>());
        resolver.registerContentObserver(Uri.parse("content://dtmagicradio"), true, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange, Uri uri) { changed.add(uri); }
        });

        long lanterns = MagicRadioDevice.addStation(app, StationType.Artist.Value(), "AR1", null, "The Lanterns");
        long nightBus = MagicRadioDevice.addStation(app, StationType.Song.Value(), "SO3", "Night Bus", "City Lights");
        try (Cursor c = resolver.query(StationUris.getStationUri(nightBus), new String[] {"Type", "Seed", "Title"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(StationType.Song.Value(), c.getInt(0));
            assertEquals("SO3", c.getString(1));
            assertEquals("Night Bus", c.getString(2));
            assertEquals(1, c.getCount());
        }

        ContentValues name = new ContentValues();
        name.put("Name", "Lantern Radio");
        assertEquals(1, resolver.update(StationUris.getStationUri(lanterns), name, null, null));
        assertEquals(List.of("Lantern Radio", "City Lights"), names(resolver, StationUris.getContentUri(), "Name", "_id"));

        // The station list's order: night bus first.
        ContentValues[] order = new ContentValues[2];
        long[] ids = {nightBus, lanterns};
        for (int i = 0; i < 2; i++) {
            order[i] = new ContentValues();
            order[i].put("StationId", ids[i]);
            order[i].put("Position", i);
        }
        assertEquals(2, resolver.bulkInsert(StationOrderUris.getContentUri(), order));
        assertEquals(List.of("" + nightBus, "" + lanterns), names(resolver, StationOrderUris.getContentUri(), "StationId", "Position"));

        // Observers hear of the changes once the provider's worker has sent them (a quarter second after the last).
        MagicRadioDevice.await(() -> changed.contains(StationUris.getContentUri()) && changed.contains(StationOrderUris.getContentUri())
                && changed.contains(StationUris.getStationUri(lanterns)));

        assertEquals(1, resolver.delete(StationUris.getStationUri(lanterns), null, null));
        assertEquals(List.of("City Lights"), names(resolver, StationUris.getContentUri(), "Name", "_id"));

        // Properties have no table: writing one is refused.
        try {
            resolver.insert(Uri.parse("content://dtmagicradio/propertyforkey/volume"), name);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /** A station deleted after a backup is there again once the backup is restored. */
    @Test
    public void aRestoredBackupBringsBackADeletedStation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagicRadioDevice.newProcess(app);
        ContentResolver resolver = app.getContentResolver();
        long lanterns = MagicRadioDevice.addStation(app, StationType.Artist.Value(), "AR1", null, "The Lanterns");
        resolver.query(Uri.parse("content://dtmagicradio/backup"), null, null, null, null);
        assertEquals(1, resolver.delete(StationUris.getStationUri(lanterns), null, null));
        resolver.query(Uri.parse("content://dtmagicradio/restore"), null, null, null, null);
        assertEquals(List.of("The Lanterns"), names(resolver, StationUris.getContentUri(), "Name", "_id"));
    }
}
