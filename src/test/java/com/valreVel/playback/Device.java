package com.valreVel.playback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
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

    /** The decoders of a device: each hands its input on as output (the sample bytes are not looked at). */
    static void installDecoders() {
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
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        }
    }

    /** Copies a file of the test media (path under src/test/resources/media) into the device's storage. */
    static File copyMedia(String path) throws Exception {
        File to = new File(Environment.getExternalStorageDirectory(), path);
        to.getParentFile().mkdirs();
        try (InputStream in = Device.class.getResourceAsStream("/media/" + path)) {
            assertNotNull("no test media " + path, in);
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** A song row as the library import writes it (the tags of the test file). */
    static ContentValues song(File file, String title, String artist, String album, int track, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("Signature", "A|" + title + "|" + artist + "|" + album + "|" + track);
        v.put("DateAdded", System.currentTimeMillis());
        v.put("FileName", file.getName());
        v.put("LocalPath", file.getAbsolutePath());
        v.put("Size", file.length());
        v.put("Type", 2);
        v.put("MimeType", file.getName().endsWith(".flac") ? "audio/flac" : "audio/mpeg");
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        v.put("AlbumArtistName", artist);
        v.putNull("ComposerName");
        v.putNull("GenreName");
        v.put("TrackNumber", track);
        v.put("Duration", durationMs);
        v.put("Flags", 1L);
        return v;
    }

    /** The album "Northern Songs" (three songs) on the device and in the library. */
    static void addNorthernSongs(Context context) throws Exception {
        ArrayList<ContentValues> rows = new ArrayList<>();
        String[] titles = {"First Light", "River Road", "Last Train"};
        for (int i = 0; i < titles.length; i++) {
            File f = copyMedia("Music/Northern Songs/0" + (i + 1) + " " + titles[i] + ".mp3");
            rows.add(song(f, titles[i], "Anna Berg", "Northern Songs", i + 1, 1071));
        }
        MediaLibraryService.Companion.insertMedia(context, rows);
    }

    /** The running player service, created as a bind creates it. */
    static ServiceController<AudioPlayerService> player;

    /** Robolectric answers bindService with a null binder; Android creates the service and hands over its binder. */
    static void runBoundServices(Application app) {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            ServiceController<? extends Service> controller = Robolectric.buildService(c, intent).create();
            if (c == AudioPlayerService.class) player = (ServiceController<AudioPlayerService>) controller;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), controller.get().onBind(intent));
        }
    }

    /** The launcher intent resolved through the PackageManager, as Android resolves it. */
    static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The device switched on: its decoders, and the services the program binds running. */
    static void boot(Application app) {
        installDecoders();
        runBoundServices(app);
    }

    /** Starts the activity the intent names (resolved as Android resolves an implicit one); boot first. */
    @SuppressWarnings("unchecked")
    static <T extends FragmentActivity> T start(Application app, Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull("no activity answers " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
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
     * From the start with "Northern Songs" in the library: the launcher's albums screen, the album
     * tapped, its first song tapped; returns once the song plays.
     */
    static BasePlayerActivity playNorthernSongs(Application app) throws Exception {
        boot(app);
        addNorthernSongs(app);
        BasePlayerActivity home = start(app, launcherIntent(app));
        tapRow(home, "AlbumsFragment", 0);
        tapRow(home, "AlbumFragment", 0);
        waitFor("playing", () -> sessionState() == PlaybackStateCompat.STATE_PLAYING);
        return home;
    }

    /** Runs the main looper, the clock and the worker threads until the condition holds (at most 20 s of device time). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(2);
        }
        fail("timed out waiting for " + what);
    }
}
