package com.valreVel.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.valreVel.androidPlayer.ShareActivity;
import com.valreVel.androidPlayer.ShareService;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.older.OldStart;
import com.valreVel.start.Launcher;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Tap to share: the peer's offer read from NFC is fetched over Wi-Fi into the music folder; this
 * device's offer (a library track) is sent to the peer that connects.
 */
@RunWith(RobolectricTestRunner.class)
public class TapToShareTest {
    private static final String BSSID = "02:11:22:33:44:55";

    private static void joinWifi(Application app) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID(BSSID);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    private static JSONObject offer(String filename, long size) throws Exception {
        return new JSONObject().put("action", "offer").put("bssid", BSSID).put("addr", "127.0.0.1")
                .put("mediaid", 12).put("size", size).put("filename", filename).put("type", "audio")
                .put("token", "5b0e3f36-8a0c-4c2e-9a8e-0e7f3c1d2b4a").put("nicename", "Blue Hour");
    }

    /** The peer's side: serves the file on the share port to the first device that connects. */
    private static Thread servePeer(ServerSocket server, byte[] data) {
        Thread t = new Thread(() -> {
            try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                out.write(data);
            } catch (Exception e) {
                // the receiver went away
            }
        });
        t.start();
        return t;
    }

    @Test
    public void tappedOfferIsReceivedOverWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        joinWifi(app);
        byte[] data = Files.readAllBytes(new File("src/test/resources/media/Music/City Lights/Blue Hour.flac").toPath());

        ShareActivity screen = OldStart.<ShareActivity>activity(app, Tap.ndefDiscovered(offer("Blue Hour.flac", data.length))).get();
        Intent receive = Tap.startedService(app, ShareService.ACTION_RECEIVE_SHARED_FILE);

        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9969));
            Thread peer = servePeer(server, data);
            Tap.awaitHandled(Tap.startService(app, receive));
            peer.join(10_000);
        }

        File received = new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour.flac");
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Received"));
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                Launcher.shownText(screen.getWindow().getDecorView()).contains("Received"));
    }

    @Test
    public void offeredTrackIsSentToThePeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        joinWifi(app);
        Tap.runLibraryService(app);
        // Bluetooth is off: the peer comes over Wi-Fi.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The program's process has its media provider from the start (created on the main thread).
        app.getContentResolver().getType(DtMediaStore.Media.CONTENT_URI);
        File file = new File("src/test/resources/media/Music/City Lights/Blue Hour.flac");
        byte[] data = Files.readAllBytes(file.toPath());
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                + " VALUES ('sig-blue', 1, ?, 2, 'Blue Hour', 'blue hour', 0, 0, 0, 0, ?, 180000)", new Object[] {data.length, file.getAbsolutePath()});
        long id;
        try (Cursor c = db.query("SELECT _id FROM Media WHERE Signature='sig-blue'")) {
            c.moveToFirst();
            id = c.getLong(0);
        }

        // As NfcHelper starts the sender once the NFC link is up.
        Intent share = new Intent(app, ShareActivity.class).setAction("com.valreVel.action.SHARE_FILE")
                .putExtra("mymediaid", id).putExtra("mynicename", "Blue Hour").putExtra("mytoken", "0c7a1b2e-3d4f-4a5b-8c6d-7e8f9a0b1c2d")
                .putExtra("filename", "Blue Hour.flac").putExtra("nicename", "Blue Hour").putExtra("size", (long) data.length).putExtra("mediaid", id);
        ShareActivity screen = OldStart.<ShareActivity>activity(app, share).get();
        Intent send = Tap.startedService(app, ShareService.ACTION_SHARE_FILE);

        ShareService service = Tap.startService(app, send);
        // The peer's side: connects to the share port and reads the file.
        byte[] got = null;
        long end = System.currentTimeMillis() + 15_000;
        while (got == null && System.currentTimeMillis() < end) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9969), 1000);
                s.setSoTimeout(20_000);
                got = s.getInputStream().readAllBytes();
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        Tap.awaitHandled(service);
        assertArrayEquals(data, got);
        Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Sent"));
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                Launcher.shownText(screen.getWindow().getDecorView()).contains("Sent"));
    }

    /** A tap from a peer on another network while Bluetooth is off: the receive that the share screen starts. */
    private static Intent receiveNeedingBluetooth(Application app) throws Exception {
        Launcher.setUpDevice(app);
        joinWifi(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JSONObject offer = offer("Blue Hour.flac", 1000).put("bssid", "02:99:99:99:99:99").put("btmac", "00:11:22:33:44:55");
        OldStart.<ShareActivity>activity(app, Tap.ndefDiscovered(offer));
        return Tap.startedService(app, ShareService.ACTION_RECEIVE_SHARED_FILE);
    }

    /** The share screen's request to have Bluetooth switched on, once the service has sent it. */
    private static Intent bluetoothRequest(Application app) throws Exception {
        Intent[] request = new Intent[1];
        Tap.await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && "com.valreVel.androidPlayer.BT_REQUEST".equals(i.getAction())) request[0] = i;
            return request[0] != null;
        });
        return request[0];
    }

    @Test
    public void peerOnAnotherNetworkNeedsBluetoothAndFailsWhenItIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareService service = Tap.startService(app, receiveNeedingBluetooth(app));
        // The service asks the share screen to have Bluetooth switched on, and waits.
        ShareActivity screen = OldStart.<ShareActivity>activity(app, bluetoothRequest(app)).get();
        Intent enable = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The user says no.
        shadowOf(screen).receiveResult(enable, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Tap.awaitHandled(service);
        Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Sharing failed"));
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                Launcher.shownText(screen.getWindow().getDecorView()).contains("Sharing failed"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour.flac").exists());
    }

    @Test
    public void tapsWaitingOnOneBluetoothRequestAllEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent receive = receiveNeedingBluetooth(app);
        ShareService service = Tap.startService(app, receive);
        Intent request = bluetoothRequest(app);
        // Two more taps reach the running service while the user is asked; then the user says no.
        service.onStartCommand(receive, 0, 2);
        service.onStartCommand(receive, 0, 3);
        ShareActivity screen = OldStart.<ShareActivity>activity(app, request).get();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.concurrent.FutureTask<Void> handled = new java.util.concurrent.FutureTask<>(() -> { Tap.awaitHandled(service); return null; });
        new Thread(handled).start();
        // each tap fails, as Bluetooth stays off; none waits for ever
        handled.get(30, java.util.concurrent.TimeUnit.SECONDS);
        Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Sharing failed"));
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                Launcher.shownText(screen.getWindow().getDecorView()).contains("Sharing failed"));
    }

    @Test
    public void cancelStopsTheTransferAndDropsThePart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        joinWifi(app);
        ShareActivity screen = OldStart.<ShareActivity>activity(app, Tap.ndefDiscovered(offer("Long Song.mp3", 100_000))).get();
        Intent receive = Tap.startedService(app, ShareService.ACTION_RECEIVE_SHARED_FILE);
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9969));
            // The peer sends a part, then stalls.
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    out.write(new byte[20_000]);
                    out.flush();
                    done.await();
                } catch (Exception e) {
                    // the receiver went away
                }
            });
            peer.start();
            ShareService service = Tap.startService(app, receive);
            Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Receiving over Wi-Fi"));
            assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                    Launcher.shownText(screen.getWindow().getDecorView()).contains("Receiving over Wi-Fi"));
            screen.findViewById(com.valreVel.androidPlayer.R.id.share_cancel).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Tap.awaitHandled(service);
            done.countDown();
            peer.join(10_000);
        }
        Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Canceled"));
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                Launcher.shownText(screen.getWindow().getDecorView()).contains("Canceled"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Long Song.mp3").exists());
    }

    @Test
    public void offeredNameOutsideTheMusicFolderIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        joinWifi(app);
        byte[] data = "not for here".getBytes("UTF-8");

        ShareActivity screen = OldStart.<ShareActivity>activity(app, Tap.ndefDiscovered(offer("../evil.mp3", data.length))).get();
        Intent receive = Tap.startedService(app, ShareService.ACTION_RECEIVE_SHARED_FILE);
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9969));
            Thread peer = servePeer(server, data);
            Tap.awaitHandled(Tap.startService(app, receive));
            peer.join(10_000);
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.mp3").exists());
        Tap.await(() -> Launcher.shownText(screen.getWindow().getDecorView()).contains("Sharing failed"));
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).toString(),
                Launcher.shownText(screen.getWindow().getDecorView()).contains("Sharing failed"));
    }
}
