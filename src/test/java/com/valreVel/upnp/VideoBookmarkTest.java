package com.valreVel.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.valreVel.androidPlayer.R;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The older video player's bookmark: a video stopped two minutes or more in offers to resume
 * there; "Resume" plays from the bookmark; a video with an earlier bookmark starts from the top.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoBookmarkTest {

    @Test
    public void bookmarkOfTwoMinutesOrMoreOffersToResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        RendererTest.joinLoopbackWifi(app);
        long longVideo = RendererTest.addVideo(app, "Long Walk", 6 * 60 * 1000, 150000L);
        long shortBookmark = RendererTest.addVideo(app, "Short Walk", 6 * 60 * 1000, 90000L);

        Activity player = RendererTest.startVideo(app, longVideo).get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no resume dialog", dialog);
        assertEquals(app.getString(R.string.resume_playing_title), shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals("Resume playing from 2:30?", message);
        VideoView view = player.findViewById(R.id.surface_view);
        ShadowVideoView video = shadowOf(view);
        assertNotEquals("playing before the choice", ShadowVideoView.START, video.getCurrentVideoState());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150000, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        ShadowAlertDialog.reset();
        Activity second = RendererTest.startVideo(app, shortBookmark).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a bookmark under two minutes offered to resume", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) second.findViewById(R.id.surface_view)).getCurrentVideoState());
    }
}
