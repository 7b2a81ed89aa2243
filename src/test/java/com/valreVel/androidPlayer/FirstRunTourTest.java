package com.valreVel.androidPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valreVel.older.OldStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import standin.server.MailerServer;

/** The older version's first run tour, started from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTourTest {

    private static FirstRunActivity startTour(Context context) throws Exception {
        FirstRunActivity tour = OldStart.<FirstRunActivity>activity((android.app.Application) context.getApplicationContext(), new Intent(context, FirstRunActivity.class)).get();
        // The library look-up runs on the tour's own executor and reports back on the main thread.
        tour.backgroundExecutor.shutdown();
        assertTrue(tour.backgroundExecutor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return tour;
    }

    private static String text(View page, int id) {
        return String.valueOf(((TextView) page.findViewById(id)).getText());
    }

    @Test
    public void tourShowsItsThreePages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirstRunActivity tour = startTour(context);

        View page1 = tour.findViewById(R.id.page1), page2 = tour.findViewById(R.id.page2), page3 = tour.findViewById(R.id.page3);
        assertEquals(context.getString(R.string.first_run_title_page_1), text(page1, R.id.first_run_screen_title));
        assertEquals(context.getString(R.string.first_run_title_page_2), text(page2, R.id.first_run_screen_title));
        assertEquals(context.getString(R.string.first_run_title_page_3), text(page3, R.id.first_run_screen_title));
        assertEquals(context.getString(R.string.first_run_msg_page_1), text(page1, R.id.first_run_screen_msg));
        // No account on this device: the sync page says so and hides the e-mail link.
        assertEquals(context.getString(R.string.first_run_msg_page_2_no_email), text(page2, R.id.first_run_screen_msg));
        assertEquals(View.GONE, page2.findViewById(R.id.send_link_checkbox).getVisibility());
        // Only the sync and radio pages have a picture.
        assertEquals(View.INVISIBLE, page1.findViewById(R.id.page_image_container).getVisibility());
        assertEquals(View.VISIBLE, page3.findViewById(R.id.page_image_container).getVisibility());
        // The empty library was found.
        assertFalse(tour.hasContent);
    }

    @Test
    public void backCancelsAndStartEndsTheFirstLaunch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AudioFocusHelper.isFirstLaunch(context));

        FirstRunActivity tour = startTour(context);
        tour.onBackPressed();
        ShadowActivity shadow = shadowOf(tour);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("NoContent", false));
        assertTrue(AudioFocusHelper.isFirstLaunch(context));

        tour = startTour(context);
        tour.findViewById(R.id.start_using_btn_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
        assertTrue(tour.isFinishing());
        assertFalse(AudioFocusHelper.isFirstLaunch(context));
        assertFalse(FirstRunActivity.isFirstRunNeeded(context));
    }

    @Test
    public void withAnAccountStartMailsTheLinkOnlyWhenTicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("listener@example.com", "com.google"));
        // the network permissions the manifest asks for, which Android grants on install
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        MailerServer mailer = new MailerServer().start();
        System.setProperty("mailer.url", mailer.url());
        try {
            // the older home pager opens the tour for its result
            HomePagerActivity home = OldStart.<HomePagerActivity>activity(app, new Intent(app, HomePagerActivity.class)).get();
            ShadowActivity.IntentForResult forTour = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(FirstRunActivity.class.getName(), forTour.intent.getComponent().getClassName());
            for (boolean ticked : new boolean[] {false, true}) {
                FirstRunActivity tour = startTour(app);
                View page2 = tour.findViewById(R.id.page2);
                assertEquals(app.getString(R.string.first_run_msg_page_2), text(page2, R.id.first_run_screen_msg));
                assertEquals("listener@example.com", text(page2, R.id.user_email));
                CheckBox box = page2.findViewById(R.id.send_link_checkbox);
                assertTrue(box.isShown() && page2.findViewById(R.id.user_email).isShown());
                box.setChecked(ticked);
                tour.findViewById(R.id.start_using_btn_layout).performClick();
                shadowOf(home).receiveResult(forTour.intent, shadowOf(tour).getResultCode(), shadowOf(tour).getResultIntent());
                // unticked, nothing comes in a while; ticked, the link is mailed
                for (int i = 0; i < (ticked ? 100 : 6) && mailer.posts.isEmpty(); i++) Thread.sleep(50);
                assertEquals(ticked ? 1 : 0, mailer.posts.size());
            }
            assertEquals("listener@example.com", mailer.posts.get(0).get("rcpt"));
        } finally {
            System.clearProperty("mailer.url");
            mailer.stop();
        }
    }
}
