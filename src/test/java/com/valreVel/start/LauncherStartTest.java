package com.valreVel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.HomeActivity;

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
}
