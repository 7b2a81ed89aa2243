package com.valreVel.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.androidPlayer.R;
import com.valreVel.app.share.ShareActivity;
import com.valreVel.older.OldStart;
import com.valreVel.start.Launcher;
import com.valreVel.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.TwitterServer;

/** The older share screen: an item handed to other apps by ACTION_SEND; Twitter's and Facebook's sign-ins not completed. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    private TwitterServer twitter;

    @After
    public void tearDown() {
        System.clearProperty("twitter4j.oauth.requestTokenURL");
        if (twitter != null) twitter.stop();
    }

    private static ShareActivity open(Application app) throws Exception {
        ShareActivity.ShareItem item = new ShareActivity.ShareItem();
        item.mKind = ArtKind.Audio;
        item.mArtistName = "City Lights";
        item.mTrackName = "Blue Hour";
        item.mName = ShareActivity.buildShareText(app, item.mTrackName, item.mArtistName, item.mKind);
        // As ShareActivity.startShare does.
        Intent intent = new Intent(app, ShareActivity.class).putExtra("ExtraShareItem", item);
        return OldStart.<ShareActivity>activity(app, intent).get();
    }

    @Test
    public void itemIsSentToOtherAppsWithItsListenLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareActivity activity = open(app);
        assertTrue(Launcher.shownText(activity.getWindow().getDecorView()).contains("Blue Hour by City Lights"));

        activity.findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Blue Hour by City Lights", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.listen.example/music/City%20Lights/Blue%20Hour", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signInsNotCompletedSwitchTheServicesOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        twitter = new TwitterServer().start();
        System.setProperty("twitter4j.oauth.requestTokenURL", twitter.getUrl() + "/oauth/request_token");
        ShareActivity activity = open(app);

        CheckBox box = activity.findViewById(R.id.share_twitter);
        box.performClick();
        assertTrue(PreferenceHelper.getBoolean(app, "SharingTwitterEnabled", false));
        long end = System.currentTimeMillis() + 60_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Twitter authorization failed", ShadowToast.getTextOfLatestToast());
        assertEquals("/oauth/request_token", twitter.getRequests().get(0));
        assertFalse(box.isChecked());
        assertFalse(PreferenceHelper.getBoolean(app, "SharingTwitterEnabled", true));

        // Facebook's sign-in screen (web) cannot load here; the user backs out of it.
        ShadowToast.reset();
        CheckBox facebook = activity.findViewById(R.id.share_facebook);
        facebook.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertNotNull(login);
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Facebook authorization failed", ShadowToast.getTextOfLatestToast());
        assertFalse(facebook.isChecked());
        assertFalse(PreferenceHelper.getBoolean(app, "SharingFacebookEnabled", true));
    }
}
