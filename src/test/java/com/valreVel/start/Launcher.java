package com.valreVel.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.MediaLibraryService;

import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import device.MediaStoreProvider;

/** Starts the program as Android does: the manifest's MAIN/LAUNCHER activity, with its bound services running. */
public final class Launcher {

    private Launcher() {}

    /** The launcher intent resolved through the PackageManager, as Android resolves it. */
    public static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The device the program starts on: its media provider (a stand-in in stubs/device) indexes external storage, and
     * the user has granted the media permissions that the program asks for.
     */
    public static void setUpDevice(Application app) {
        newProcess(app);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Copies the test media onto the device's external storage, less the folders named (relative to it). */
    public static void copyMedia(String... leaveOut) throws Exception {
        Path from = Paths.get("src/test/resources/media");
        Path to = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String relative = from.relativize(p).toString();
                if (java.util.Arrays.stream(leaveOut).anyMatch(relative::startsWith)) continue;
                Path target = to.resolve(relative);
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Each test starts a new process on Android; Robolectric keeps the program's static singletons between the tests
     * of one JVM (and an earlier test's threads may still use them), so the media database and the library service
     * binding of an earlier test are replaced by this test's own.
     */
    static void newProcess(Application app) {
        setStatic(com.valreVel.db.MediaDatabase.class, "instance", null);
        com.valreVel.db.MediaDatabase.Companion.get(app);
        setStatic(MediaLibraryService.class, "instance", null);
        setStatic(MediaLibraryService.class, "pendingImports", null);
        setStatic(MediaLibraryService.class, "ready", false);
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric answers bindService with a null binder; Android creates the service and hands over its binder. */
    static void runBoundServices(Application app) {
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /** Starts the activity the intent names (the resolved one for an implicit intent) and takes it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static FragmentActivity start(Application app, Intent intent) throws ClassNotFoundException {
        setUpDevice(app);
        runBoundServices(app);
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull("no activity answers " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends FragmentActivity> c = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The text of every shown TextView (toolbar title, menu items, list rows), in layout order. */
    public static java.util.List<String> shownText(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collectText(v, out);
        return out;
    }

    private static void collectText(android.view.View v, java.util.List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), out);
        }
    }

    /**
     * Runs the main looper (its clock too, for delayed posts) until MediaLibraryService has handled every queued intent and
     * unbound. The import starts once a loader's thread opens the database, which a loaded machine may take seconds to do:
     * quiet only counts once the service was seen running, or after five seconds without it.
     */
    public static void awaitLibrary() throws InterruptedException {
        long start = System.currentTimeMillis();
        long end = start + 60_000;
        boolean seen = false;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            boolean running = MediaLibraryService.Companion.isServiceRunning();
            seen |= running;
            quiet = running || (!seen && System.currentTimeMillis() < start + 5_000) ? 0 : quiet + 1;
            Thread.sleep(100);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
