package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valreVel.cloudPlayer.AudioPlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 18: a media browser (a car or watch app) walks the player's tree and plays an album by its media id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Controller.class, SessionRouting.Controls.class})
public class BrowserTest {

    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) throws Exception {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> got = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                got.set(new ArrayList<>(children));
            }
        });
        Device.waitFor("children of " + parentId, () -> got.get() != null);
        browser.unsubscribe(parentId);
        return got.get();
    }

    private static MediaBrowserCompat.MediaItem named(List<MediaBrowserCompat.MediaItem> items, String title) {
        for (MediaBrowserCompat.MediaItem item : items) {
            if (title.contentEquals(item.getDescription().getTitle())) return item;
        }
        throw new AssertionError("no " + title + " in " + items);
    }

    private static MediaBrowserCompat connected(Application app) throws Exception {
        AtomicBoolean connected = new AtomicBoolean();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AudioPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected.set(true);
                    }
                }, null);
        browser.connect();
        Device.waitFor("connected", connected::get);
        return browser;
    }

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void theTreeListsAlbumsAndPlaysOneByMediaId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addSlowHours();
        Device.addNorthernSongs();
        Device.boot(app);
        // The program's start imports them.
        Device.start(app, Launcher.launcherIntent(app));

        MediaBrowserCompat browser = connected(app);
        assertEquals("__ROOT__", browser.getRoot());
        Bundle rootExtras = browser.getExtras();
        assertTrue(rootExtras.getBoolean("android.media.browse.SEARCH_SUPPORTED"));

        // The root lists the album entry among the library's screens.
        List<MediaBrowserCompat.MediaItem> root = children(browser, "__ROOT__");
        MediaBrowserCompat.MediaItem albumsEntry = named(root, app.getString(com.valreVel.androidPlayer.R.string.albums));
        assertEquals("__BY_ALBUM__", albumsEntry.getMediaId());
        assertTrue(albumsEntry.isBrowsable());

        // The albums, each browsable.
        List<MediaBrowserCompat.MediaItem> albums = children(browser, "__BY_ALBUM__");
        assertEquals(2, albums.size());
        MediaBrowserCompat.MediaItem slowHours = named(albums, "Slow Hours");
        assertTrue(slowHours.isBrowsable());
        named(albums, "Northern Songs");

        // The album's songs, each playable.
        List<MediaBrowserCompat.MediaItem> songs = children(browser, slowHours.getMediaId());
        assertEquals(3, songs.size());
        MediaBrowserCompat.MediaItem noonShade = named(songs, "Noon Shade");
        assertTrue(noonShade.isPlayable());

        // Played by its media id: the album becomes the queue, at that song.
        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        controller.getTransportControls().playFromMediaId(noonShade.getMediaId(), null);
        Device.waitFor("playing", () -> "Noon Shade".equals(Device.playingTitle()) && Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(3, ((com.valreVel.cloudPlayer.ArrayPlayQueue) Device.player.get().getPlayQueue()).size());
        browser.disconnect();
    }

    @Test
    public void eachGenreNamesItsAlbumsAndSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addNorthernSongs();
        Device.boot(app);
        Device.start(app, Launcher.launcherIntent(app));
        MediaBrowserCompat browser = connected(app);
        MediaBrowserCompat.MediaItem folk = named(children(browser, "__BY_GENRE__"), "Folk");
        assertEquals("1 album (3 songs)", String.valueOf(folk.getDescription().getSubtitle()));
        browser.disconnect();
    }
}
