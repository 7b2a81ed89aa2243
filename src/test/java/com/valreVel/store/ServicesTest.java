package com.valreVel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.HomeActivity;
import com.valreVel.cloudPlayer.PremiumUtils;
import com.valreVel.cloudPlayer.RadioActivity;
import com.valreVel.cloudPlayer.RadioListFragment;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.util.PrefUtils;
import com.valreVel.widget.AdmobAdapterWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** What the program says to the outside services unpaid: the upsell banner, consent, ads, push messages. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @After
    public void clearConsent() {
        System.clearProperty("ump.consent");
    }

    static RadioListFragment radioPage(FragmentActivity radio) {
        for (Fragment f : radio.getSupportFragmentManager().getFragments()) {
            if (f instanceof RadioListFragment && f.isAdded()) return (RadioListFragment) f;
        }
        throw new AssertionError("no radio page");
    }

    @Test
    public void twistPassBannerShowsOnItsScheduleAndItsDismissalIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RadioActivity radio = Program.start(app, new Intent(app, RadioActivity.class));
        View banner = radioPage(radio).getView().findViewById(R.id.upsell);
        assertNotNull("unpaid, the radio list opens with the TwistPass banner", banner);
        banner.findViewById(R.id.dismiss).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(radioPage(radio).getView().findViewById(R.id.upsell));
        long dismissed = PrefUtils.getCachedLong(app, "UpsellDismissed", -1L);
        assertTrue(System.currentTimeMillis() - dismissed < 60_000);

        // within 28 days of the dismissal the banner stays away
        RadioActivity again = Program.start(app, new Intent(app, RadioActivity.class));
        assertNull(radioPage(again).getView().findViewById(R.id.upsell));
        // after 28 days it is back
        PrefUtils.setLongPref(app, "UpsellDismissed", dismissed - 29L * 24 * 60 * 60 * 1000);
        RadioActivity later = Program.start(app, new Intent(app, RadioActivity.class));
        assertNotNull(radioPage(later).getView().findViewById(R.id.upsell));
    }

    @Test
    public void consentFromTheSettingsEndsInThePremiumOfferThroughBilling() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no consent given: the settings offer no consent entry
        SettingsActivity settings = Program.start(app, new Intent(app, SettingsActivity.class));
        assertNull(settings.settingsFragment.findPreference("gdpr"));

        System.setProperty("ump.consent", "obtained");
        settings = Program.start(app, new Intent(app, SettingsActivity.class));
        Preference gdpr = settings.settingsFragment.findPreference("gdpr");
        assertNotNull(gdpr);
        ShadowLog.clear();
        gdpr.performClick();
        Program.idle();
        // consent obtained and no vendor consent stored: the premium product is asked of billing, which has no store here
        assertTrue(ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(l -> l.msg.equals("billing setup error 3")));
        assertFalse(PremiumUtils.isPremium(app));
    }

    @Test
    public void radioSubPageCarriesTheAdSlotUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RadioActivity radio = Program.start(app, new Intent(app, RadioActivity.class));
        RecyclerView rootList = radioPage(radio).getView().findViewById(R.id.recycler_view);
        assertFalse("the root page has no ads", rootList.getAdapter() instanceof AdmobAdapterWrapper);

        RadioTimeHelper.BrowseItem music = new RadioTimeHelper.BrowseItem();
        music.text = "Music";
        music.url = "http://localhost/Browse.ashx?c=music";
        ShadowLog.clear();
        radio.onBrowseItemSelected(music);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = radioPage(radio).getView().findViewById(R.id.recycler_view);
        assertTrue(list.getAdapter() instanceof AdmobAdapterWrapper);
        // the ad stand-in has no ads to give: the slot asks and is told so
        assertTrue(ShadowLog.getLogsForTag("AdmobAdapterWrapper").stream().anyMatch(l -> l.msg.startsWith("onAdFailedToLoad")));
    }

    /** The messaging service the manifest declares for Firebase's messaging event, created as Android would. */
    private static FirebaseMessagingService messagingService(Application app) throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        assertNotNull("the manifest declares the messaging service", info);
        return (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class), event).create().get();
    }

    @Test
    public void pushMessagePostsItsNotificationWhichOpensHomeWithTheData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseMessagingService service = messagingService(app);

        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New stations");
        message.putString("gcm.n.body", "Fifty stations were added");
        message.putString("campaign", "stations");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("general", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("general"));
        assertEquals("New stations", shadowOf(n).getContentTitle().toString());
        assertEquals("Fifty stations were added", shadowOf(n).getContentText().toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        FragmentActivity home = Program.start(app, tap);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("stations", home.getIntent().getStringExtra("campaign"));
    }

    @Test
    public void aLaterDataOnlyMessageShowsANotificationThatOpensWithItsOwnData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseMessagingService service = messagingService(app);

        Bundle first = new Bundle();
        first.putString("gcm.n.e", "1");
        first.putString("gcm.n.title", "New stations");
        first.putString("gcm.n.body", "Fifty stations were added");
        first.putString("campaign", "stations");
        service.onMessageReceived(new RemoteMessage(first));
        // the next message carries data only (no notification block); the first one was not tapped
        Bundle second = new Bundle();
        second.putString("campaign", "podcasts");
        service.onMessageReceived(new RemoteMessage(second));

        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        FragmentActivity home = Program.start(app, tap);
        assertEquals("podcasts", home.getIntent().getStringExtra("campaign"));
    }
}
