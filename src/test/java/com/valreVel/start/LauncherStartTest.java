package com.valreVel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.HomeActivity;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayer.SongsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program started the way the launcher starts it: the MAIN/LAUNCHER activity the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherIntentShowsTheAlbums() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FragmentActivity home = Launcher.start(RuntimeEnvironment.getApplication(), Launcher.launcherIntent(context));
        assertEquals(HomeActivity.class, home.getClass());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("AlbumsFragment"));
        // The title counts the albums: "Albums (0)" on an empty library.
        assertTrue(String.valueOf(home.getTitle()).startsWith(context.getString(R.string.albums)));
    }

    @Test
    public void songsAsDefaultScreenRedirectsWithTheLauncherCategory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsUtils.setDefaultScreen(context, "songs");
        FragmentActivity home = Launcher.start(RuntimeEnvironment.getApplication(), Launcher.launcherIntent(context));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SongsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(home.isFinishing());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BasePlayerActivity home = (BasePlayerActivity) Launcher.start(RuntimeEnvironment.getApplication(), Launcher.launcherIntent(context));
        home.drawerLayout.openDrawer(GravityCompat.START);
        Menu menu = home.navigationView.getMenu();
        assertTrue(menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.nav_albums) continue;
            home.onNavigationItemSelected(item);
            Intent next = shadowOf(home).getNextStartedActivity();
            FragmentActivity screen = Launcher.start(RuntimeEnvironment.getApplication(), next);
            assertEquals(next.getComponent().getClassName(), screen.getClass().getName());
        }
    }
}
