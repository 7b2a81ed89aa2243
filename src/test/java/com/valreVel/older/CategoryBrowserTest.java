package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.valreVel.androidPlayer.CategoryBrowserActivity;
import com.valreVel.androidPlayer.PlaylistBrowserActivity;
import com.valreVel.androidPlayer.R;
import com.valreVel.androidPlayer.RateAppActivity;
import com.valreVel.cloudPlayer.FirstLaunchActivity;
import com.valreVel.start.Launcher;
import com.valreVel.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The older launcher's category grid, started from its intent. */
@RunWith(RobolectricTestRunner.class)
public class CategoryBrowserTest {

    private static Intent intent(Application app) {
        return new Intent().setClassName(app, CategoryBrowserActivity.class.getName());
    }

    @Test
    public void categoryGridShowsItsTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        // the AirSync introduction was seen on an earlier start
        PrefUtils.setBoolPref(app, "ShowAirSyncIntro", false);
        CategoryBrowserActivity grid = OldStart.<CategoryBrowserActivity>activity(app, intent(app)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(grid.isFinishing());
        GridView view = grid.findViewById(android.R.id.list);
        assertEquals(8, view.getAdapter().getCount());
        List<String> shown = Launcher.shownText(grid.getWindow().getDecorView());
        // unpaid and not paired: the last tile offers AirSync instead of the settings
        List<String> tiles = Arrays.asList(app.getString(R.string.artists_title), app.getString(R.string.albums_title),
                app.getString(R.string.tracks_title), app.getString(R.string.videos_title), app.getString(R.string.playlists_title),
                app.getString(R.string.podcasts_title), app.getString(R.string.radio_title), app.getString(R.string.airsync_title));
        assertTrue(shown + " shows the tiles " + tiles, shown.containsAll(tiles));
        assertFalse(shown.contains(app.getString(R.string.settings_title)));

        // the artists tile opens the older artists screen, as the manifest resolves its pick intent
        view.performItemClick(null, 0, 0);
        Intent artists = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, artists.getAction());
        assertEquals("com.valreVel.androidPlayer.ArtistsActivity",
                app.getPackageManager().resolveActivity(artists, 0).activityInfo.name);
        // and the playlists tile the playlist list
        view.performItemClick(null, 4, 4);
        Intent playlists = shadowOf(grid).getNextStartedActivity();
        assertEquals(PlaylistBrowserActivity.class.getName(),
                app.getPackageManager().resolveActivity(playlists, 0).activityInfo.name);
    }

    @Test
    public void firstStartShowsTheIntroductionAndLaunchesAreCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        // a fresh install: the introduction comes first and the grid closes
        CategoryBrowserActivity first = OldStart.<CategoryBrowserActivity>activity(app, intent(app)).get();
        assertTrue(first.isFinishing());
        assertEquals(FirstLaunchActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // launches from the launcher count; the 15th asks for a rating, once
        PrefUtils.setBoolPref(app, "ShowAirSyncIntro", false);
        PrefUtils.setIntPref(app, CategoryBrowserActivity.PREF_LAUNCH_COUNT, 15);
        CategoryBrowserActivity fifteenth = OldStart.<CategoryBrowserActivity>activity(app,
                intent(app).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        assertEquals(RateAppActivity.class.getName(), shadowOf(fifteenth).getNextStartedActivity().getComponent().getClassName());
        assertEquals(16, PrefUtils.getIntPref(app, CategoryBrowserActivity.PREF_LAUNCH_COUNT, 1));
        // not from the launcher: not counted
        CategoryBrowserActivity other = OldStart.<CategoryBrowserActivity>activity(app, intent(app)).get();
        assertEquals(null, shadowOf(other).getNextStartedActivity());
        assertEquals(16, PrefUtils.getIntPref(app, CategoryBrowserActivity.PREF_LAUNCH_COUNT, 1));
        PrefUtils.setIntPref(app, CategoryBrowserActivity.PREF_LAUNCH_COUNT, 15);
        CategoryBrowserActivity again = OldStart.<CategoryBrowserActivity>activity(app,
                intent(app).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
