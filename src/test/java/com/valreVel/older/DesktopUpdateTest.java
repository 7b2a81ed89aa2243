package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.valreVel.androidPlayer.DesktopUpdateActivity;
import com.valreVel.androidPlayer.PairingActivity;
import com.valreVel.androidPlayer.R;
import com.valreVel.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.server.MailerServer;

/** The desktop-app prompt: started from its intent it offers the link by mail, then opens the AirSync pairing. */
@RunWith(RobolectricTestRunner.class)
public class DesktopUpdateTest {
    /** The older launcher grid, where the prompt returns to. */
    private static final String LAUNCHER_GRID = "com.valreVel.androidPlayer.CategoryBrowserActivity";
    private MailerServer mailer;

    @Before
    public void startMailer() throws Exception {
        mailer = new MailerServer().start();
        System.setProperty("mailer.url", mailer.url());
    }

    @After
    public void stopMailer() {
        System.clearProperty("mailer.url");
        mailer.stop();
    }

    private static DesktopUpdateActivity start(Application app) throws Exception {
        Intent intent = new Intent().setClassName(app, DesktopUpdateActivity.class.getName())
                .putExtra("returnLocationExtra", LAUNCHER_GRID);
        return OldStart.<DesktopUpdateActivity>activity(app, intent).get();
    }

    @Test
    public void mailsTheLinkAndOpensPairing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        shadowOf(AccountManager.get(app)).addAccount(new Account("listener@example.com", "com.google"));
        DesktopUpdateActivity screen = start(app);
        assertTrue(Launcher.shownText(screen.getWindow().getDecorView()).contains(app.getString(R.string.desktop_update_email)));
        CheckBox email = screen.findViewById(R.id.email_checkbox);
        assertTrue(email.isShown() && email.isChecked());

        screen.findViewById(R.id.continue_button).performClick();
        Intent pairing = shadowOf(screen).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(LAUNCHER_GRID, pairing.getStringExtra("returnLocationExtra"));
        for (int i = 0; i < 100 && mailer.posts.isEmpty(); i++) Thread.sleep(50);
        assertEquals(1, mailer.posts.size());
        Map<String, String> post = mailer.posts.get(0);
        assertEquals("listener@example.com", post.get("rcpt"));
        assertEquals("1", post.get("type"));

        // the pairing screen it opens tells how to pair; unpaid (no pro key) it starts no AirSync
        PairingActivity pair = OldStart.<PairingActivity>activity(app, pairing).get();
        assertTrue(Launcher.shownText(pair.getWindow().getDecorView()).contains(app.getString(R.string.pairing_message)));
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.toString(), "com.valreVel.sync.SyncService".equals(started.getComponent().getClassName()));
        }
        // and "continue" returns to the screen named
        ((android.view.ViewGroup) ((android.view.ViewGroup) pair.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(LAUNCHER_GRID, shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pair.isFinishing());
    }

    @Test
    public void withoutAnAccountNothingIsMailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        DesktopUpdateActivity screen = start(app);
        assertEquals(View.GONE, screen.findViewById(R.id.email_checkbox).getVisibility());
        screen.findViewById(R.id.continue_button).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(mailer.posts.isEmpty());
        assertFalse(screen.isFinishing());
    }
}
