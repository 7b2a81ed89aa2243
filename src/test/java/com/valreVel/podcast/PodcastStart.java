package com.valreVel.podcast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.providers.NGPodcastStore;

import com.valreVel.start.Launcher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The program started from its launcher, then a drawer item's screen, as in the start tests; the
 * services the program starts run as Android runs them; podcast feeds served from this machine.
 */
final class PodcastStart {

    private PodcastStart() {}

    static AudioPlayerService playerService;
    static final Map<Class<?>, Service> started = new HashMap<>();
    static int startId = 0;

    static File resources() throws Exception {
        return new File(PodcastStart.class.getResource("/podcast/catalogue.json").toURI()).getParentFile().getParentFile();
    }

    /** Android creates the bound services and hands over their binders; Robolectric does not. */
    static void runBoundServices(Application app) {
        started.clear();
        for (Class<? extends Service> c : new Class[] {AudioPlayerService.class, MediaLibraryService.class, ArtworkService.class}) {
            Intent intent = new Intent(app, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            if (service instanceof AudioPlayerService) playerService = (AudioPlayerService) service;
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
        }
    }

    /** Hands the intents the program started its podcast and download services with to them. */
    static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            Class<? extends Service> c = name.equals(PodcastUpdateService.class.getName()) ? PodcastUpdateService.class
                    : name.equals(DownloadService.class.getName()) ? DownloadService.class : null;
            if (c == null) continue;
            Service service = started.get(c);
            if (service == null) {
                service = Robolectric.buildService(c, intent).create().get();
                started.put(c, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Android's ContentService also tells the observers of a notified URI's descendants (a change
     * to content://dtpodcast/podcasts reaches the loader of .../podcasts/subscribed); Robolectric
     * tells only those of the URI itself and of its ancestors. This relays the rest.
     */
    static void relayToDescendants(Application app) throws Exception {
        Field field = ShadowContentResolver.class.getDeclaredField("contentObservers");
        field.setAccessible(true);
        List<?> entries = (List<?>) field.get(null);
        app.getContentResolver().registerContentObserver(Uri.parse(NGPodcastStore.baseUri), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                try {
                    for (Object entry : entries) {
                        Uri observed = (Uri) member(entry, "uri");
                        if (observed.toString().startsWith(uri + "/")) {
                            ((ContentObserver) member(entry, "observer")).dispatchChange(selfChange, observed);
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    private static Object member(Object entry, String name) throws ReflectiveOperationException {
        Field field = entry.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(entry);
    }

    /** The launcher activity, then the screen its drawer item opens. */
    @SuppressWarnings("unchecked")
    static FragmentActivity openFromDrawer(Application app, int navItemId) throws Exception {
        runBoundServices(app);
        relayToDescendants(app);
        Intent main = Launcher.launcherIntent(app);
        BasePlayerActivity home = (BasePlayerActivity) Robolectric.buildActivity(
                (Class<? extends FragmentActivity>) Class.forName(main.getComponent().getClassName()), main).setup().get();
        MenuItem item = home.navigationView.getMenu().findItem(navItemId);
        home.onNavigationItemSelected(item);
        return start(shadowOf(home).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends FragmentActivity> T start(Intent intent) throws Exception {
        assertNotNull("no activity started", intent);
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Runs the main looper, with its clock, and the services started meanwhile, until the
     * condition holds (work on other threads posts back to the main looper).
     */
    static void waitUntil(Application app, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices(app);
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Serves the RSS files of podcast/feeds ({feeds} in them becomes this server's address) and
     * their episodes; under /private/ only to user "listener" with password "secret" (Basic).
     */
    static final class FeedServer {
        final File root;
        /** A feed's path and the file served for it, where that differs. */
        final Map<String, String> replaced = new HashMap<>();
        HttpServer server;

        FeedServer(File resources) {
            root = resources;
        }

        FeedServer start() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            server.start();
            return this;
        }

        void stop() {
            server.stop(0);
        }

        String url() {
            InetSocketAddress address = server.getAddress();
            String host = address.getAddress().getHostAddress();
            return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
        }

        String resolve(String text) {
            return text.replace("{feeds}", url());
        }

        private void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/private/")) {
                String expected = "Basic " + Base64.getEncoder().encodeToString("listener:secret".getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"feeds\"");
                    send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                path = path.substring("/private".length());
            }
            if (path.startsWith("/audio/")) {
                String[] names = {"first-light.mp3", "01 First Light.mp3", "river-road.mp3", "02 River Road.mp3", "last-train.mp3", "03 Last Train.mp3"};
                for (int i = 0; i < names.length; i += 2) {
                    if (path.equals("/audio/" + names[i])) {
                        send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(root, "media/Music/Northern Songs/" + names[i + 1]).toPath()));
                        return;
                    }
                }
            }
            File feed = new File(root, "podcast/feeds/" + replaced.getOrDefault(path, path.substring(1)));
            if (path.endsWith(".xml") && feed.isFile()) {
                String text = resolve(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8));
                send(exchange, 200, "application/rss+xml", text.getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }

        private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
