package com.valreVel.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.cloudPlayer.PodcastEpisodesActivity;
import com.valreVel.cloudPlayer.PodcastListFragment;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.FileUtils;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BaseItemFragment;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.PodcastDirectoryActivity;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.providers.NGPodcastProviderUtil;
import com.valreVel.start.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.PodcastDirectoryServer;

/** The podcast screens, reached from the launcher's drawer, over the directory's stand-in and feeds served here. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private PodcastStart.FeedServer feeds;
    private PodcastDirectoryServer directory;
    private Application app;

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File resources = PodcastStart.resources();
        feeds = new PodcastStart.FeedServer(resources).start();
        String catalogue = feeds.resolve(new String(Files.readAllBytes(new File(resources, "podcast/catalogue.json").toPath()), StandardCharsets.UTF_8));
        directory = new PodcastDirectoryServer(new JSONArray(catalogue)).start();
        System.setProperty("podcast.search.url", directory.getSearchUrl());
        System.setProperty("podcast.directory.url", directory.getDirectoryUrl());
    }

    @After
    public void stopServers() {
        // The download queue is static: a new process starts with an empty one.
        synchronized (DownloadService.getTasks()) {
            DownloadService.getTasks().clear();
        }
        System.clearProperty("podcast.search.url");
        System.clearProperty("podcast.directory.url");
        directory.stop();
        feeds.stop();
    }

    static List<String> titles(BaseItemFragment list) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = list.adapter == null ? null : list.adapter.cursor;
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                titles.add(cursor.getString(cursor.getColumnIndexOrThrow("FullTitle")));
            } while (cursor.moveToNext());
        }
        return titles;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> c) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    @Test
    public void theDirectoryListsACategoryAndASearch() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        // With no subscriptions the directory tab is shown.
        PodcastStart.waitUntil(app, "the directory tab", () -> podcasts.viewPager.getCurrentItem() == 1);
        PodcastsActivity.DirectoryFragment categories = fragment(podcasts, PodcastsActivity.DirectoryFragment.class);
        assertEquals(16, categories.recyclerView.getAdapter().getItemCount());
        NGPodcastProviderUtil.PodcastCategory music = null;
        for (NGPodcastProviderUtil.PodcastCategory c : NGPodcastProviderUtil.getCategories()) {
            if (c.titleResId == R.string.podcast_category_music) music = c;
        }
        categories.onCategoryClick(music);
        PodcastDirectoryActivity category = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        assertEquals("Music", String.valueOf(category.getTitle()));
        BaseItemFragment list = (BaseItemFragment) category.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
        PodcastStart.waitUntil(app, "the category's podcasts", () -> titles(list).size() == 2);
        assertEquals(List.of("Harbour Sessions", "Night Train Songs"), titles(list));

        // A query typed in the podcasts screen's search box opens the directory on its results.
        podcasts.searchView.setQuery("quay", true);
        PodcastDirectoryActivity search = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        BaseItemFragment results = (BaseItemFragment) search.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
        PodcastStart.waitUntil(app, "the search results", () -> titles(results).size() == 2);
        assertEquals(List.of("City Desk", "Harbour Sessions"), sorted(titles(results)));
        // Its search box is open on the query.
        assertTrue(search.toolbar.hasExpandedActionView());
        assertEquals("quay", String.valueOf(search.searchView.getQuery()));

        // A query that matches nothing says so.
        podcasts.searchView.setQuery("zither", true);
        PodcastDirectoryActivity none = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        String noMatch = app.getString(R.string.voice_search_no_matches, "zither");
        PodcastStart.waitUntil(app, "the no-match text", () -> Launcher.shownText(none.getWindow().getDecorView()).contains(noMatch));
    }

    @Test
    public void aSearchResultWithoutAFeedIsLeftOut() throws Exception {
        // The directory also answers with a podcast that has no feed to subscribe to.
        JSONArray catalogue = new JSONArray(directory.catalogue.toString())
                .put(new JSONObject().put("title", "Quay Talk").put("author", "Quay Studio").put("feed_url", "").put("category", 1311));
        PodcastDirectoryServer withoutFeed = new PodcastDirectoryServer(catalogue).start();
        System.setProperty("podcast.search.url", withoutFeed.getSearchUrl());
        try {
            PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
            podcasts.onQueryTextSubmit("quay");
            PodcastDirectoryActivity search = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
            BaseItemFragment results = (BaseItemFragment) search.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
            PodcastStart.waitUntil(app, "the search results", () -> titles(results).size() >= 2);
            assertEquals(List.of("City Desk", "Harbour Sessions"), sorted(titles(results)));
        } finally {
            withoutFeed.stop();
        }
    }

    @Test
    public void scrollingToTheEndOfACategoryLoadsItsNextPage() throws Exception {
        // 25 music podcasts: the category opens on its first page of 20.
        for (int i = 1; i <= 23; i++) {
            directory.catalogue.put(new JSONObject().put("title", String.format("Platform Song %02d", i)).put("author", "Platform Nine")
                    .put("feed_url", feeds.url() + "/platform-" + i + ".xml").put("description", "Songs from the platform").put("category", 1310));
        }
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        PodcastStart.waitUntil(app, "the directory tab", () -> podcasts.viewPager.getCurrentItem() == 1);
        PodcastsActivity.DirectoryFragment categories = fragment(podcasts, PodcastsActivity.DirectoryFragment.class);
        for (NGPodcastProviderUtil.PodcastCategory c : NGPodcastProviderUtil.getCategories()) {
            if (c.titleResId == R.string.podcast_category_music) categories.onCategoryClick(c);
        }
        PodcastDirectoryActivity category = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        BaseItemFragment list = (BaseItemFragment) category.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
        PodcastStart.waitUntil(app, "the first page", () -> titles(list).size() == 20);

        // Scrolling down to the last row fetches the next page; at its end the loading row goes.
        list.recyclerView.scrollToPosition(list.recyclerView.getAdapter().getItemCount() - 1);
        PodcastStart.waitUntil(app, "the next page", () -> titles(list).size() == 25);
        list.recyclerView.scrollToPosition(list.recyclerView.getAdapter().getItemCount() - 1);
        PodcastStart.waitUntil(app, "the end of the category", () -> list.adapter.getItemCount() == 25);
    }

    /** A row of the list, laid out and clicked as a tap would. */
    static void clickRow(BaseItemFragment list, String title) {
        Cursor cursor = list.adapter.cursor;
        int position = -1;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (title.equals(cursor.getString(cursor.getColumnIndexOrThrow("FullTitle")))) position = cursor.getPosition();
        }
        assertTrue(title + " not listed", position != -1);
        RecyclerView rv = list.recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < rv.getAdapter().getItemCount() && holder == null; i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && h.getItemId() == list.adapter.getItemId(position)) holder = h;
        }
        assertNotNull("no row for " + title, holder);
        holder.itemView.performClick();
    }

    private long podcastId(String feedPath) {
        return ContentUtils.queryLong(app, NGPodcastStore.Podcast.getPodcastsUri(), "_id", "FeedUrl=?", new String[] {feeds.url() + feedPath}, null, -1);
    }

    private List<String> episodeTitles(long podcastId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId), new String[] {"FullTitle"}, null, null, "PublicationDate DESC")) {
            while (c != null && c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    /** The subscriptions tab, then a subscribed podcast's episodes screen from its row. */
    private PodcastEpisodesActivity openEpisodes(PodcastsActivity podcasts, String title) throws Exception {
        // The "My podcasts" tab.
        podcasts.tabLayout.getTabAt(0).select();
        BaseItemFragment subscriptions = (BaseItemFragment) fragment(podcasts, PodcastListFragment.class);
        PodcastStart.waitUntil(app, title + " in the subscriptions", () -> titles(subscriptions).contains(title));
        clickRow(subscriptions, title);
        PodcastEpisodesActivity episodes = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        PodcastStart.waitUntil(app, "the episodes", () -> titles(episodes.episodesFragment).size() > 0);
        return episodes;
    }

    @Test
    public void subscribingFromTheDirectoryListsTheEpisodes() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        podcasts.onQueryTextSubmit("harbour");
        PodcastDirectoryActivity search = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        BaseItemFragment results = (BaseItemFragment) search.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
        PodcastStart.waitUntil(app, "the search results", () -> titles(results).size() == 1);
        // The row's subscribe toggle.
        long id = results.adapter.getItemId(0);
        search.subscribePodcast(id);
        PodcastStart.waitUntil(app, "the episodes", () -> episodeTitles(id).size() == 2);
        assertEquals(1, ContentUtils.getCount(app, NGPodcastStore.Podcast.getSubscribedPodcastsUri(), "SubscriptionCount> 0", null));

        PodcastEpisodesActivity episodes = openEpisodes(podcasts, "Harbour Sessions");
        assertEquals(id, episodes.podcastId);
        assertEquals(List.of("River Road", "First Light"), titles(episodes.episodesFragment));
    }

    @Test
    public void anEpisodeDownloadsAndPlays() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        podcasts.subscribeToUrl(feeds.url() + "/harbour.xml");
        PodcastEpisodesActivity episodes = openEpisodes(podcasts, "Harbour Sessions");
        long episodeId = ContentUtils.queryLong(app, NGPodcastStore.Episode.getPodcastEpisodesUri(episodes.podcastId), "_id", "Title=?", new String[] {"First Light"}, null, -1);
        // podcast_download_count (1 unless set) queued the newest episode on subscribing; not
        // started by the user, it waits for Wi-Fi or the cellular data setting.
        long newest = ContentUtils.queryLong(app, NGPodcastStore.Episode.getPodcastEpisodesUri(episodes.podcastId), "_id", "Title=?", new String[] {"River Road"}, null, -1);
        assertNotNull(DownloadService.findTaskById(DownloadService.makeTaskId(1, newest)));
        // The device has room for downloads (Robolectric's file systems report none by default).
        File dir = new File(FileUtils.getPreferredFilesDir(app), "Podcasts");
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);

        // The row's download button.
        episodes.episodesFragment.downloadEpisode(episodeId);
        Uri episode = NGPodcastStore.Episode.getEpisodeUri(episodeId);
        PodcastStart.waitUntil(app, "the download", () -> ContentUtils.getStringValue(app, episode, "Location", null, null, null, null) != null);
        File file = new File(ContentUtils.getStringValue(app, episode, "Location", null, null, null, null));
        assertArrayEquals(Files.readAllBytes(new File(PodcastStart.resources(), "media/Music/Northern Songs/01 First Light.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(1, ContentUtils.queryLong(app, NGPodcastStore.Podcast.getPodcastUri(episodes.podcastId), "DownloadedCount", null, null, null, 0));

        // A tap on the row plays the downloaded file.
        episodes.episodesFragment.onItemClicked(1, episodeId, "First Light", null, 0);
        PodcastStart.waitUntil(app, "the player", () -> PodcastStart.playerService.currentItem != null);
        assertEquals("First Light", PodcastStart.playerService.currentItem.item.getMetadata().getString("android.media.metadata.TITLE"));
        assertEquals(Uri.fromFile(file), PodcastStart.playerService.currentItem.item.getLocalUri().first);
    }

    @Test
    public void withoutANetworkAnEpisodeNotDownloadedDoesNotPlay() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        podcasts.subscribeToUrl(feeds.url() + "/harbour.xml");
        PodcastEpisodesActivity episodes = openEpisodes(podcasts, "Harbour Sessions");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        clickRow(episodes.episodesFragment, "First Light");
        PodcastStart.waitUntil(app, "the tap handled", () -> true);
        assertEquals(app.getString(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(PodcastStart.playerService.currentItem);
    }

    @Test
    public void anOpmlFileSubscribesToItsFeeds() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        File opml = new File(app.getCacheDir(), "subscriptions.opml");
        Files.write(opml.toPath(), feeds.resolve(new String(Files.readAllBytes(new File(PodcastStart.resources(), "podcast/subscriptions.opml").toPath()),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        podcasts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import_opml));
        Intent pick = shadowOf(podcasts).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(podcasts).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));

        PodcastStart.waitUntil(app, "both feeds", () -> episodeTitles(podcastId("/train.xml")).size() == 1 && episodeTitles(podcastId("/city.xml")).size() == 2);
        BaseItemFragment subscriptions = (BaseItemFragment) fragment(podcasts, PodcastListFragment.class);
        PodcastStart.waitUntil(app, "the subscriptions list", () -> titles(subscriptions).size() == 2);
        assertEquals(List.of("City Desk", "Night Train Songs"), titles(subscriptions));
        assertEquals(0, podcasts.viewPager.getCurrentItem());
    }

    @Test
    public void aRefreshPicksUpANewEpisode() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        podcasts.subscribeToUrl(feeds.url() + "/harbour.xml");
        PodcastEpisodesActivity episodes = openEpisodes(podcasts, "Harbour Sessions");
        PodcastStart.waitUntil(app, "the first update", () -> !episodes.episodesFragment.refreshLayout.isRefreshing());

        feeds.replaced.put("/harbour.xml", "harbour-later.xml");
        episodes.episodesFragment.refreshLayout.setRefreshing(true);
        episodes.episodesFragment.requestFeedUpdate();
        PodcastStart.waitUntil(app, "the new episode", () -> titles(episodes.episodesFragment).size() == 3);
        assertEquals(List.of("Last Train", "River Road", "First Light"), titles(episodes.episodesFragment));
        PodcastStart.waitUntil(app, "the end of the refresh", () -> !episodes.episodesFragment.refreshLayout.isRefreshing());
        assertEquals(1, ContentUtils.queryLong(app, NGPodcastStore.Podcast.getPodcastUri(episodes.podcastId), "NewCount", null, null, null, 0));
    }

    @Test
    public void aFeedAnswering401AsksForCredentials() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        podcasts.subscribeToUrl(feeds.url() + "/private/harbour.xml");
        PodcastStart.waitUntil(app, "the credentials dialog", () -> podcasts.getSupportFragmentManager().findFragmentByTag("CredentialsDialog") != null);
        DTAlertDialogFragment dialog = (DTAlertDialogFragment) podcasts.getSupportFragmentManager().findFragmentByTag("CredentialsDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString()
                .contains(app.getString(R.string.podcast_auth_required)));

        ((EditText) alert.findViewById(R.id.username)).setText("listener");
        ((EditText) alert.findViewById(R.id.password)).setText("secret");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long id = podcastId("/private/harbour.xml");
        PodcastStart.waitUntil(app, "the episodes", () -> episodeTitles(id).size() == 2);
    }

    @Test
    public void aMalformedFeedUrlIsRefused() throws Exception {
        PodcastsActivity podcasts = (PodcastsActivity) PodcastStart.openFromDrawer(app, R.id.nav_podcasts);
        podcasts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_subscribe_url));
        PodcastStart.waitUntil(app, "the dialog", () -> podcasts.getSupportFragmentManager().findFragmentByTag("SubscribeUrlDialog") != null);
        DTAlertDialogFragment dialog = (DTAlertDialogFragment) podcasts.getSupportFragmentManager().findFragmentByTag("SubscribeUrlDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText url = alert.findViewById(R.id.edittext);
        url.setText("feeds:// not a url");
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        url.setText(feeds.url() + "/city.xml");
        assertTrue(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
