package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.androidPlayer.ArtworkKeyV2;
import com.valreVel.androidPlayer.MetadataService;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.media.shared.DtMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The older metadata service: a cover fetched from an artwork server (a stand-in on this machine) is stored for an album. */
@RunWith(RobolectricTestRunner.class)
public class MetadataServiceTest {

    private HttpServer server;
    private final List<String> requested = new ArrayList<>();

    @Before
    public void startArtworkServer() throws Exception {
        OldStart.runLibraryService(RuntimeEnvironment.getApplication());
        final byte[] cover = Files.readAllBytes(new File("src/test/resources/media/Music/Northern Songs/cover.jpg").toPath());
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            boolean found = exchange.getRequestURI().getPath().equals("/art/northern.jpg");
            byte[] body = found ? cover : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopArtworkServer() {
        server.stop(0);
    }

    private String serverUrl(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** An album in the library: one track of "Northern Songs" by "The Lanterns" (written as the scanner writes it). */
    private static long addAlbum(Application app) {
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Artists (Name, SortName, DateAdded) VALUES (?, ?, ?)", new Object[] {"The Lanterns", "lanterns", 1});
        db.execSQL("INSERT INTO Albums (Name, SortName, DateAdded, ArtistId) VALUES (?, ?, ?, 1)", new Object[] {"Northern Songs", "northern songs", 1});
        db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath)"
                + " VALUES (?, 1, 1000, 2, ?, ?, 1, 0, 1, 0, ?)",
                new Object[] {"sig-1", "First Light", "first light", "/sdcard/Music/Northern Songs/01 First Light.mp3"});
        try (Cursor c = app.getContentResolver().query(DtMediaStore.Album.CONTENT_URI, new String[] {"_id", "AlbumName"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Northern Songs", c.getString(1));
            return c.getLong(0);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Serializable sourceType(String name) throws Exception {
        return Enum.valueOf((Class) Class.forName("com.valreVel.androidPlayer.MetadataService$SourceType"), name);
    }

    private static Intent updateIntent(Application app, ArtworkKeyV2 key, String url) throws Exception {
        return new Intent("com.valreVel.artwork.update").setClassName(app, MetadataService.class.getName()).putExtra("artwork_key", key).putExtra("source_type", sourceType("URL")).putExtra("artwork_url", url);
    }

    private static void run(Application app, Intent intent) throws Exception {
        OldStart.intentService(app, intent);
    }

    private static File[] storedCovers() {
        File dir = new File(DtMediaStore.getSdThumbnailsDir());
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void updateFetchesAndStoresTheAlbumCover() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long albumId = addAlbum(app);
        // The thumbnail folder of the media store, as the media provider lays it out.
        assertTrue(new File(DtMediaStore.getSdThumbnailsDir()).mkdirs());

        run(app, updateIntent(app, new ArtworkKeyV2(ArtKind.Album, albumId), serverUrl("/art/northern.jpg")));

        assertEquals(List.of("/art/northern.jpg"), requested);
        File[] covers = storedCovers();
        // The original and one file per artwork size (small, medium, large): "<key>", "<key>-<size>".
        assertEquals(4, covers.length);
        for (File cover : covers) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cover.getPath(), o);
            assertTrue(cover.getName(), o.outWidth > 0);
        }
    }

    @Test
    public void missingCoverOrUnknownAlbumStoresNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long albumId = addAlbum(app);
        new File(DtMediaStore.getSdThumbnailsDir()).mkdirs();
        // The server has no such cover (404).
        run(app, updateIntent(app, new ArtworkKeyV2(ArtKind.Album, albumId), serverUrl("/art/none.jpg")));
        // No album with this id: nothing is fetched.
        run(app, updateIntent(app, new ArtworkKeyV2(ArtKind.Album, albumId + 100), serverUrl("/art/northern.jpg")));
        assertEquals(List.of("/art/none.jpg"), requested);
        assertEquals(0, storedCovers().length);
    }
}
