package com.valreVel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.RatingCompat;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.RadioActivity;
import com.valreVel.cloudPlayer.RadioListFragment;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.start.Launcher;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.RadioDirectoryServer;

/** The radio screen, reached from the launcher's drawer, over the radio directory's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private RadioDirectoryServer directory;

    @Before
    public void startDirectory() throws Exception {
        File resources = new File(getClass().getResource("/radio/stations.json").toURI()).getParentFile().getParentFile();
        String stations = new String(Files.readAllBytes(new File(resources, "radio/stations.json").toPath()), StandardCharsets.UTF_8);
        directory = new RadioDirectoryServer(new JSONArray(stations), new File(resources, "media")).start();
        System.setProperty("radio.directory.url", directory.getUrl());
    }

    @After
    public void stopDirectory() {
        System.clearProperty("radio.directory.url");
        directory.stop();
    }

    private static RadioListFragment page(FragmentActivity activity) {
        return (RadioListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static List<String> texts(RadioListFragment page) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < page.adapter.getItemCount(); i++) texts.add(page.adapter.getItem(i).text);
        return texts;
    }

    private static List<String> shown(RadioActivity radio) {
        return Launcher.shownText(radio.getWindow().getDecorView());
    }

    /** A tap on the shown row with the text. */
    private static void tap(RadioActivity radio, String text) {
        RecyclerView list = page(radio).recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Launcher.shownText(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not shown in " + shown(radio));
    }

    private static RadioTimeHelper.BrowseItem item(RadioListFragment page, String text) {
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            if (text.equals(page.adapter.getItem(i).text)) return page.adapter.getItem(i);
        }
        throw new AssertionError(text + " not in " + texts(page));
    }

    private RadioActivity openRadio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RadioActivity radio = (RadioActivity) RadioStart.openFromDrawer(app, R.id.nav_radio);
        RadioStart.waitUntil("the categories", () -> page(radio).adapter != null && page(radio).adapter.getItemCount() > 0);
        return radio;
    }

    @Test
    public void browsesTheCategoriesAndASearchNarrowsThem() throws Exception {
        RadioActivity radio = openRadio();
        assertEquals(List.of("Jazz", "News", "Rock"), texts(page(radio)));
        // The rows show their names (the root's rows have no subtitle).
        assertTrue(shown(radio).toString(), shown(radio).containsAll(List.of("Jazz", "News", "Rock")));

        tap(radio, "Jazz");
        RadioStart.waitUntil("the jazz stations", () -> page(radio).getStringArg("BrowseUrl") != null
                && page(radio).adapter != null && page(radio).adapter.getItemCount() > 0);
        assertEquals(List.of("Harbour Jazz", "Blue Note Radio"), texts(page(radio)));
        assertEquals("Jazz", String.valueOf(radio.getTitle()));

        // The search box's query goes to the page shown: the directory's search answers it.
        radio.onQueryTextSubmit("note");
        RadioStart.waitUntil("the search", () -> page(radio).adapter.getItemCount() == 1);
        assertEquals(List.of("Blue Note Radio"), texts(page(radio)));
        assertTrue(directory.requests.toString(), directory.requests.stream().anyMatch(r -> r.startsWith("/Search.ashx") && r.contains("query=note")));
    }

    @Test
    public void aStationPlaysAndBecomesAFavourite() throws Exception {
        RadioActivity radio = openRadio();
        radio.onBrowseItemSelected(item(page(radio), "Jazz"));
        RadioStart.waitUntil("the jazz stations", () -> page(radio).getStringArg("BrowseUrl") != null
                && page(radio).adapter != null && page(radio).adapter.getItemCount() > 0);

        // Streams play on mobile networks once the cellular data setting allows it (Robolectric's
        // network is a mobile one).
        SettingsUtils.setDownloadArtwork(radio, true);
        radio.onBrowseItemSelected(item(page(radio), "Harbour Jazz"));
        AudioPlayerService service = radio.playerService;
        assertTrue(service.playQueue instanceof RadioTimeHelper.RadioPlayQueue);
        // The service resolves the station (Describe), tunes it (Tune: a .pls naming the stream)
        // and prepares the stream this machine serves.
        RadioStart.waitUntil("the stream request " + directory.requests, () -> directory.requests.contains("/stream/s101.mp3"));
        assertTrue(directory.requests.toString(), directory.requests.stream().anyMatch(r -> r.startsWith("/Describe.ashx") && r.contains("id=s101")));
        assertTrue(directory.requests.contains("/stream/s101.pls"));
        assertEquals("Harbour Jazz", service.currentItem.item.getMetadata().getString("android.media.metadata.TITLE"));

        // The favourite button of the player's notification starts the service with its action.
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { changes.add(intent); }
        }, new IntentFilter("com.valreVel.action.RADIO_FAVORITES_CHANGED"));
        service.onStartCommand(new Intent(context, AudioPlayerService.class).setAction("com.valreVel.player.toggle_favorite"), 0, 2);
        RadioStart.waitUntil("the favourites broadcast", () -> !changes.isEmpty());
        assertTrue(RadioTimeHelper.getFavorites(context).contains("s101"));

        // Back on the root page, the favourites come first and list the station.
        radio.getSupportFragmentManager().popBackStackImmediate();
        RadioStart.waitUntil("the favourites entry", () -> page(radio).adapter.getItemCount() == 4);
        assertEquals(List.of("Favorites", "Jazz", "News", "Rock"), texts(page(radio)));
        RadioStart.waitUntil("the favourites row shown", () -> shown(radio).contains("Favorites"));
        tap(radio, "Favorites");
        RadioStart.waitUntil("the favourites page", () -> "RadioFavorites".equals(page(radio).getStringArg("BrowseUrl"))
                && page(radio).adapter != null && page(radio).adapter.getItemCount() > 0);
        assertEquals(List.of("Harbour Jazz"), texts(page(radio)));
    }

    @Test
    public void tuningFollowsPlaylistsAndReportsStatusLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RadioTimeHelper.RadioMediaDomain domain = new RadioTimeHelper.RadioMediaDomain(context);
        // An .m3u and a direct stream both end at the station's stream.
        assertEquals(directory.getUrl() + "/stream/s201.mp3", domain.getMediaItem("s201").fetchRemoteUri().first.toString());
        assertEquals(directory.getUrl() + "/stream/s102.mp3", domain.getMediaItem("s102").fetchRemoteUri().first.toString());
        // A station the directory does not describe gives no item; one it cannot tune reports the status line.
        assertNull(domain.getMediaItem("s999"));
        RadioTimeHelper.RadioMediaItem gone = new RadioTimeHelper.RadioMediaItem(new RadioTimeHelper.DescribeItem("s999", "Gone", null, null, null, null, null, null), null);
        try {
            gone.fetchRemoteUri();
            fail("tuned an unknown station");
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals("HTTP error 404", e.getMessage());
        }
        // Only heart ratings make favourites; clearing the heart removes the station again.
        assertFalse(domain.setRating("s101", RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 5f)));
        assertNull(RadioTimeHelper.getFavorites(context));
        assertTrue(domain.setRating("s101", RatingCompat.newHeartRating(true)));
        assertTrue(domain.setRating("s102", RatingCompat.newHeartRating(true)));
        assertTrue(domain.setRating("s101", RatingCompat.newHeartRating(false)));
        assertEquals(java.util.Set.of("s102"), RadioTimeHelper.getFavorites(context));
    }
}
