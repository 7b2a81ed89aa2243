package com.valreVel.radio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.db.MediaDatabase;
import com.valreVel.start.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.EldaviaServer;

/** The device and the Eldavia service (the stand-in server on this machine) that the Magic Radio tests run on. */
final class MagicRadioDevice {

    static final String EMAIL = "listener@example.com";

    private MagicRadioDevice() {}

    /**
     * A new process (its static state as Android starts it: the station database helper too), the library service the
     * media database binds, as the start does.
     */
    static void newProcess(Application app) throws Exception {
        Launcher.setUpDevice(app);
        java.lang.reflect.Field f = Class.forName("com.valreVel.providers.magicradio.DtMagicRadioProvider").getDeclaredField("databaseHelper");
        f.setAccessible(true);
        f.set(null, null);
        Intent intent = new Intent(app, MediaLibraryService.class);
        Service service = Robolectric.buildService(MediaLibraryService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MediaLibraryService.class), service.onBind(intent));
    }

    /** The user's Google account on the device. */
    static void addAccount(Application app) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    /** Songs of the service's catalogue; the first two by "The Lanterns", with the cover of the test media. */
    static EldaviaServer startServer() throws Exception {
        JSONArray songs = new JSONArray()
                .put(song("SO1", "First Light", "The Lanterns", "AR1", "folk"))
                .put(song("SO2", "Harbour Wall", "The Lanterns", "AR1", "folk"))
                .put(song("SO3", "Night Bus", "City Lights", "AR2", "jazz"))
                .put(song("SO4", "Blue Hour", "City Lights", "AR2", "jazz"));
        EldaviaServer server = new EldaviaServer(songs, new File("src/test/resources/media/Music/Northern Songs")).start();
        System.setProperty("eldavia.api.url", server.getUrl() + "/api/v4");
        return server;
    }

    private static JSONObject song(String id, String title, String artist, String artistId, String genre) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("artist_name", artist).put("artist_id", artistId)
                .put("genre", genre).put("image", "cover.jpg");
    }

    /** A track of the library, written as the scanner writes it (artist n, album n when it has one). */
    static void addLibraryTrack(Application app, long n, String artist, String title) {
        addLibraryTrack(app, n, artist, null, title);
    }

    static void addLibraryTrack(Application app, long n, String artist, String album, String title) {
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO Artists (_id, Name, SortName, DateAdded) VALUES (?, ?, ?, 1)", new Object[] {n, artist, artist.toLowerCase()});
        if (album != null)
            db.execSQL("INSERT OR IGNORE INTO Albums (_id, Name, SortName, DateAdded, ArtistId) VALUES (?, ?, ?, 1, ?)", new Object[] {n, album, album.toLowerCase(), n});
        db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath)"
                + " VALUES (?, 1, 1000, 2, ?, ?, ?, 0, ?, 0, ?)",
                new Object[] {"sig-" + title, title, title.toLowerCase(), n, album != null ? n : 0, "/sdcard/Music/" + title + ".mp3"});
    }

    /** A station, as the station screens add one to content://dtmagicradio. */
    static long addStation(Application app, int type, String seed, String title, String artist) {
        ContentValues values = new ContentValues();
        values.put("Type", type);
        values.put("Name", artist);
        values.put("Seed", seed);
        values.put("Title", title);
        values.put("ArtistName", artist);
        values.put("DateCreated", 1L);
        Uri uri = app.getContentResolver().insert(Uri.parse("content://dtmagicradio/stations"), values);
        assertNotNull(uri);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The broadcasts of these actions, in the order they came. */
    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /** Starts the service the manifest declares for the intent, as Android does (onCreate, onStartCommand). */
    @SuppressWarnings("unchecked")
    static <T extends Service> T startService(Application app, Intent intent, int startId) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the manifest declares no service for " + intent, info);
        Class<T> c = (Class<T>) Class.forName(info.serviceInfo.name);
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        return Robolectric.buildService(c, intent).create().startCommand(0, startId).get();
    }

    /** The last intent that started the service of this class (Android would start it), or null. */
    static Intent startedService(Application app, Class<?> c) {
        Intent found = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
        return found;
    }

    /**
     * Runs the main looper, and the device's clock with the time that passes, until the condition holds (a minute at
     * most: a loaded CI machine).
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
