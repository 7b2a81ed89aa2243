package com.valreVel.playback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.extractor.MpegAudioUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.valreVel.start.Launcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device the player runs on: its media files, its decoders, and the program started as the
 * launcher starts it, with the services it binds created and holding their binders.
 */
final class Device {

    private Device() {}

    /**
     * The decoders of a device: the audio ones put out PCM silence of each frame's duration, the
     * others hand their input on as output (the sample bytes are not decoded).
     */
    static void installDecoders() {
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        for (String mime : new String[] {"audio/mpeg", "audio/flac", "audio/mp4a-latm", "audio/raw", "video/avc", "video/mp4v-es"}) {
            String name = "passthrough." + mime.replace('/', '.');
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder builder = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(false);
            if (mime.startsWith("video/")) {
                builder.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            }
            MediaCodecInfo.CodecCapabilities caps = builder.build();
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build());
            ShadowMediaCodec.CodecConfig.Codec codec = mime.startsWith("video/") || mime.equals("audio/raw") ? (in, out) -> out.put(in) : new Silence(mime);
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
        }
    }

    /** An audio decoder: for each compressed frame, 16-bit PCM silence of as many samples as the frame holds. */
    private static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        private final String mime;
        private int channels = 1;

        Silence(String mime) {
            this.mime = mime;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(new byte[Math.max(0, samples(in)) * channels * 2]);
        }

        /** The frame's samples (0 for an empty end-of-stream buffer or codec data that is no frame). */
        private int samples(ByteBuffer in) {
            int p = in.position();
            if (in.remaining() < 4) return 0;
            if (mime.equals("audio/mpeg")) return MpegAudioUtil.parseMpegAudioFrameSampleCount(in.getInt(p));
            if (mime.equals("audio/mp4a-latm")) return 1024;
            // FLAC: the block size code of the frame header, or the size stored after the coded frame number
            if ((in.get(p) & 0xff) != 0xff || (in.get(p + 1) & 0xfe) != 0xf8) return 0;
            int code = (in.get(p + 2) >> 4) & 0xf;
            if (code == 0) return 0;
            if (code == 1) return 192;
            if (code <= 5) return 576 << (code - 2);
            if (code >= 8) return 256 << (code - 8);
            // the coded number takes as many bytes as its first byte has leading ones (one byte for none)
            int at = p + 4 + Math.max(1, Integer.numberOfLeadingZeros(~(in.get(p + 4) << 24)));
            return code == 6 ? (in.get(at) & 0xff) + 1 : (in.getShort(at) & 0xffff) + 1;
        }
    }

    /**
     * Copies a file of the test media (path under src/test/resources/media, or under
     * src/test/resources/playback for the player's own: the 30 s album) into the device's storage.
     */
    static File copyMedia(String path) throws Exception {
        File to = new File(Environment.getExternalStorageDirectory(), path);
        to.getParentFile().mkdirs();
        InputStream found = Device.class.getResourceAsStream("/media/" + path);
        try (InputStream in = found != null ? found : Device.class.getResourceAsStream("/playback/" + path)) {
            assertNotNull("no test media " + path, in);
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** An album of the test media (its files, in track order) on the device; the program's import adds it at the start. */
    static void addAlbum(String album, String... files) throws Exception {
        for (String f : files) copyMedia("Music/" + album + "/" + f);
    }

    /** The album "Northern Songs": three songs of about 1 s. */
    static void addNorthernSongs() throws Exception {
        addAlbum("Northern Songs", "01 First Light.mp3", "02 River Road.mp3", "03 Last Train.mp3");
    }

    /** The album "Slow Hours": three songs of 30 s (the album screen lists them by title: Evening Bell, Morning Tide, Noon Shade). */
    static void addSlowHours() throws Exception {
        addAlbum("Slow Hours", "01 Morning Tide.mp3", "02 Noon Shade.mp3", "03 Evening Bell.mp3");
    }

    /** The library id of the song with this title. */
    static long mediaId(Context context, String title) {
        try (Cursor c = context.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] {"_id"}, "Title=?", new String[] {title}, null)) {
            assertTrue("no song " + title, c != null && c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** The title of the queue's item at index (loaded as the queue panel loads it). */
    static String title(PlayQueue queue, int index) {
        com.valreVel.cloudPlayer.MediaItem item = ((com.valreVel.cloudPlayer.ArrayPlayQueue) queue).loadItem(index);
        return item == null ? null : item.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** The running player service, created as a bind creates it. */
    static ServiceController<AudioPlayerService> player;

    /** Robolectric answers bindService with a null binder; Android creates the service and hands over its binder. */
    static void runBoundServices(Application app) {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            ServiceController<? extends Service> controller = Robolectric.buildService(c, intent).create();
            if (c == AudioPlayerService.class) {
                player = (ServiceController<AudioPlayerService>) controller;
                bindPlayerForBrowsers(app);
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), controller.get().onBind(intent));
        }
    }

    /** A media browser's bind (MediaBrowserService action) gets the browser binder; its session gets the controllers' calls. */
    static void bindPlayerForBrowsers(Application app) {
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setComponent(new ComponentName(app, AudioPlayerService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(), player.get().onBind(browse));
        SessionRouting.session = (android.media.session.MediaSession) player.get().mediaSession.getMediaSession();
    }

    /** The player service stopped and created again, as Android does when it ends the process's service and starts it anew. */
    static void restartPlayer(Application app) {
        player.destroy();
        Intent intent = new Intent(app, AudioPlayerService.class);
        player = Robolectric.buildService(AudioPlayerService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), player.get().onBind(intent));
        bindPlayerForBrowsers(app);
    }

    /** The player service stopped (its player released), so that nothing of a test runs on into the next one in this JVM. */
    static void shutdown() {
        if (player != null) {
            try {
                player.destroy();
            } catch (RuntimeException ignored) {
            }
            player = null;
        }
    }

    /** The device switched on: its decoders, and the services the program binds running (its media copied first). */
    static void boot(Application app) throws Exception {
        shutdown();
        // The device's media index and permissions, and a new process's statics (the launcher's set-up).
        Launcher.setUpDevice(app);
        // The program's one connection to the player's session is a static too.
        java.lang.reflect.Field connection = com.valreVel.cloudPlayer.MediaSessionConnection.class.getDeclaredField("instance");
        connection.setAccessible(true);
        connection.set(null, null);
        player = null;
        installDecoders();
        runBoundServices(app);
    }

    /** Starts the activity the intent names (resolved as Android resolves an implicit one); boot first. */
    @SuppressWarnings("unchecked")
    static <T extends FragmentActivity> T start(Application app, Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull("no activity answers " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        // The library import the start runs (MediaLibraryService) has finished.
        Launcher.awaitLibrary();
        return activity;
    }

    /** The first shown RecyclerView under v (the drawer's menu is not shown while the drawer is closed). */
    static RecyclerView shownList(View v) {
        if (v instanceof RecyclerView && v.isShown()) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = shownList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Taps row i of the list that fragment tag shows, once it has rows. */
    static void tapRow(FragmentActivity activity, String tag, int i) throws Exception {
        waitFor(tag + " rows", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            RecyclerView r = f != null && f.getView() != null ? shownList(f.getView()) : null;
            return r != null && r.getChildCount() > i;
        });
        shownList(activity.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(i).performClick();
    }

    /** Taps the row of the list that fragment tag shows whose text holds text, once it is shown. */
    static void tapRow(FragmentActivity activity, String tag, String text) throws Exception {
        waitFor(tag + " row " + text, () -> rowWith(activity, tag, text) != null);
        rowWith(activity, tag, text).performClick();
    }

    static View rowWith(FragmentActivity activity, String tag, String text) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView r = f != null && f.getView() != null ? shownList(f.getView()) : null;
        if (r == null) return null;
        for (int i = 0; i < r.getChildCount(); i++) {
            if (Launcher.shownText(r.getChildAt(i)).contains(text)) return r.getChildAt(i);
        }
        return null;
    }

    /** The player's state as its media session tells it to the screens. */
    static int sessionState() {
        PlaybackStateCompat state = player.get().mediaSession.getController().getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /** The title of the item the player has loaded (the metadata it gives its session). */
    static String playingTitle() {
        com.valreVel.cloudPlayer.MediaItem item = player.get().getCurrentMediaItem();
        return item == null ? null : item.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /**
     * From the start with "Slow Hours" in the library: the launcher's albums screen, the album
     * tapped, its first song tapped; returns once the song plays ("Evening Bell").
     */
    static BasePlayerActivity playSlowHours(Application app) throws Exception {
        addSlowHours();
        boot(app);
        return playAlbum(app, "Slow Hours");
    }

    /** From the launcher: the album tapped, then its first song. */
    static BasePlayerActivity playAlbum(Application app, String album) throws Exception {
        BasePlayerActivity home = start(app, Launcher.launcherIntent(app));
        tapRow(home, "AlbumsFragment", album);
        tapRow(home, "AlbumFragment", 0);
        waitFor("playing", () -> sessionState() == PlaybackStateCompat.STATE_PLAYING);
        return home;
    }

    /**
     * Hands each service start the program asked for (startService, a PendingIntent sent) to the
     * player service as Android would; returns how many reached it.
     */
    static int deliverServiceStarts(Application app) {
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && AudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                player.withIntent(intent).startCommand(0, ++startId);
                n++;
            }
        }
        return n;
    }

    private static int startId;

    /** Runs the main looper, the clock and the worker threads until the condition holds (at most 20 s of device time). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // up to a minute of wall time, so that a loaded machine is given the time it needs
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (player != null) deliverServiceStarts(RuntimeEnvironment.getApplication());
            if (condition.call()) return;
            Thread.sleep(2);
        }
        String state = "";
        if (player != null) {
            AudioPlayerService s = player.get();
            PlayQueue q = s.getPlayQueue();
            state = " (player: " + s.playState + ", item " + playingTitle() + " at " + s.getCurrentPosition() + " ms"
                    + (q instanceof com.valreVel.cloudPlayer.ArrayPlayQueue ? ", queue " + ((com.valreVel.cloudPlayer.ArrayPlayQueue) q).getCurrentPos() + "/" + ((com.valreVel.cloudPlayer.ArrayPlayQueue) q).size() : "") + ")";
        }
        fail("timed out waiting for " + what + state);
    }
}
