package com.valreVel.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BaseItemFragment;
import com.valreVel.cloudPlayer.PodcastDirectoryActivity;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.providers.NGPodcastProviderUtil;

import org.json.JSONArray;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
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

        // A search from the podcasts screen opens the directory on its results.
        podcasts.onQueryTextSubmit("quay");
        PodcastDirectoryActivity search = PodcastStart.start(shadowOf(podcasts).getNextStartedActivity());
        BaseItemFragment results = (BaseItemFragment) search.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
        PodcastStart.waitUntil(app, "the search results", () -> titles(results).size() == 2);
        assertEquals(List.of("City Desk", "Harbour Sessions"), sorted(titles(results)));
    }

    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
