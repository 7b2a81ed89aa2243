package com.valreVel.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import com.valreVel.androidPlayer.ArtistsActivity;
import com.valreVel.androidPlayer.HomePagerActivity;
import com.valreVel.androidPlayer.PagerFragment;
import com.valreVel.androidPlayer.R;
import com.valreVel.older.OldStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older home pager: the music categories on its first page, the library's videos on its second. */
@RunWith(RobolectricTestRunner.class)
public class HomePagerTest {

    @Test
    public void pagerShowsTheCategoriesAndTheVideos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lists.startWithMedia(app);
        HomePagerActivity home = OldStart.<HomePagerActivity>activity(app, new Intent(app, HomePagerActivity.class)).get();
        String artists = app.getString(R.string.artists_title);
        Lists.await(() -> Lists.text(home).contains(artists));
        assertTrue(Lists.text(home).toString(), Lists.text(home).contains(app.getString(R.string.videos_title)));

        // the artists tile asks for an artist pick, which the older artists screen answers
        GridView grid = (GridView) home.findViewById(android.R.id.list);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ResolveInfo answer = app.getPackageManager().resolveActivity(pick, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(ArtistsActivity.class.getName(), answer.activityInfo.name);

        // the second page lists the library's videos, counted in the footer
        PagerFragment pager = (PagerFragment) home.getSupportFragmentManager().findFragmentByTag("HomePager");
        pager.setCurrentPage(1);
        Lists.await(() -> Lists.text(home).contains("Test Clip"));
        assertTrue(Lists.text(home).toString(), Lists.text(home).contains("Test Clip"));
        assertTrue(Lists.text(home).toString(), Lists.text(home).contains("1 video"));
    }
}
