package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import androidx.media3.common.Player;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.VideoPlayerActivity;
import com.valreVel.cloudPlayer.VideosActivity;

import java.io.File;

import org.junit.After;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: a video picked on the videos screen plays in the video player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void aVideoPlaysFromTheVideosScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clip = Device.copyMedia("Movies/Test Clip.mp4");
        Device.boot(app);

        // From the launcher, the drawer's videos item opens the videos screen.
        BasePlayerActivity home = Device.start(app, Launcher.launcherIntent(app));
        Menu menu = home.navigationView.getMenu();
        home.onNavigationItemSelected(menu.findItem(R.id.nav_videos));
        Intent next = shadowOf(home).getNextStartedActivity();
        VideosActivity videos = Device.start(app, next);

        // The clip is listed; a tap on its row starts the video player on its library uri.
        Device.tapRow(videos, "VideosFragment", 0);
        Device.waitFor("player started", () -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        Device.waitFor("video playing", () -> player.player != null && player.player.getPlaybackState() == Player.STATE_READY && player.player.isPlaying());
        assertEquals(Uri.fromFile(clip), player.player.getCurrentMediaItem().localConfiguration.uri);
        Device.waitFor("position moves", () -> player.player.getCurrentPosition() > 300);
        // the audio player was given nothing
        assertNull(Device.player.get().getPlayQueue());
    }
}
