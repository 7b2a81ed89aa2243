package com.valreVel.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.providers.NGMediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player service's media server, which hands the playing file to remote players. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    private AudioPlayerService.MediaServer server;

    @After
    public void stopServer() throws Exception {
        System.clearProperty("http.keepAlive");
        if (server != null) server.stop();
        Routes.leaveRouter(RuntimeEnvironment.getApplication());
    }

    private static HttpURLConnection request(String url, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Connection", "close");
        if (header != null) connection.setRequestProperty(header, value);
        return connection;
    }

    private static byte[] get(String url, String range, int expectedStatus) throws Exception {
        HttpURLConnection connection = request(url, range != null ? "Range" : null, range);
        assertEquals(url + " " + range, expectedStatus, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) in.transferTo(out);
        }
        return out.toByteArray();
    }

    private byte[] bytes;
    private long id;

    /** Starts the program, stores a song in the library, plays it and starts the service's media server. */
    private String playSongAndServe() throws Exception {
        Routes.leaveRouter(null);
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(app.getExternalFilesDir(null), "First Light.mp3");
        Files.copy(new File("src/test/resources/media/Music/Northern Songs/01 First Light.mp3").toPath(), music.toPath(), StandardCopyOption.REPLACE_EXISTING);
        bytes = Files.readAllBytes(music.toPath());

        FragmentActivity home = StartHelper.start(app);
        BasePlayerActivity player = (BasePlayerActivity) home;
        // the song in the library, as the scanner writes it
        ContentValues values = new ContentValues();
        values.put("Signature", "first-light");
        values.put("DateAdded", System.currentTimeMillis() / 1000);
        values.put("LocalPath", music.getAbsolutePath());
        values.put("FileName", music.getName());
        values.put("Size", music.length());
        values.put("Type", 0);
        values.put("MimeType", "audio/mpeg");
        values.put("Title", "First Light");
        values.put("SortTitle", "First Light");
        values.put("ArtistName", "The Northern Band");
        values.put("AlbumName", "Northern Songs");
        values.put("GenreName", "Folk");
        values.put("ComposerName", "The Northern Band");
        // the provider is created on the main thread, written to from a worker as the scanner does
        app.getContentResolver().acquireContentProviderClient(NGMediaStore.Media.mediaUri).close();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Uri row = worker.submit(() -> app.getContentResolver().insert(NGMediaStore.Media.mediaUri, values)).get();
        worker.shutdown();
        assertNotNull("the song was not stored", row);
        id = Long.parseLong(row.getLastPathSegment());

        Routes.waitFor("the player service", () -> BasePlayerActivity.getPlayerService(player) != null);
        AudioPlayerService service = BasePlayerActivity.getPlayerService(player);
        // as the songs screen plays a song
        player.startPlayback(new ArrayPlayQueue(Collections.singletonList(id), 0, NGMediaStore.Domain.class), true);
        Routes.waitFor("the song as the current item", () -> service.currentItem != null && service.currentItem.item != null
                && music.getAbsolutePath().equals(service.currentItem.item.getLocalPath()));

        server = service.new MediaServer(0);
        server.start();
        return "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    @Test
    public void playingFileIsServedToARangeRequest() throws Exception {
        String url = playSongAndServe() + "media/" + id;
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), get(url, "bytes=100-199", 206));
    }

    /** The whole file with its DLNA headers, an open range, a range past the end, a known ETag, no artwork. */
    @Test
    public void mediaServerAnswersEachKindOfRequest() throws Exception {
        // one connection a request: the served NanoHTTPD keeps a request's headers for the next one on the same connection
        System.setProperty("http.keepAlive", "false");
        String base = playSongAndServe();
        String url = base + "media/any-suffix";
        HttpURLConnection whole = request(url, null, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals(String.valueOf(bytes.length), whole.getHeaderField("Content-Length"));
        assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000",
                whole.getHeaderField("contentFeatures.dlna.org"));
        String etag = whole.getHeaderField("ETag");
        whole.disconnect();
        assertArrayEquals(Arrays.copyOfRange(bytes, 1000, bytes.length), get(url, "bytes=1000-", 206));
        HttpURLConnection past = request(url, "Range", "bytes=" + bytes.length + "-");
        assertEquals(416, past.getResponseCode());
        assertEquals("bytes 0-0/" + bytes.length, past.getHeaderField("Content-Range"));
        assertEquals(304, request(url, "If-None-Match", etag).getResponseCode());
        assertEquals(404, request(base + "artwork/x", null, null).getResponseCode());
        assertEquals(404, request(base + "other", null, null).getResponseCode());
    }
}
