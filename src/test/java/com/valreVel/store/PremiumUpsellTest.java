package com.valreVel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valreVel.androidPlayer.PremiumUpgradeActivity;
import com.valreVel.androidPlayer.PremiumUpsellReminderActivity;
import com.valreVel.androidPlayer.R;
import com.valreVel.androidPlayer.SettingsUtils;
import com.valreVel.older.OldStart;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The premium upsell reminder: started from its intent it offers what is still to buy; billing finds no store here. */
@RunWith(RobolectricTestRunner.class)
public class PremiumUpsellTest {

    @Test
    public void reminderOffersAirSyncAndArtworkAndStaysUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        PremiumUpsellReminderActivity reminder = OldStart.<PremiumUpsellReminderActivity>activity(app,
                new Intent().setClassName(app, PremiumUpsellReminderActivity.class.getName())).get();
        // Neither AirSync nor artwork is bought: the combined offer, with its price.
        assertFalse(reminder.isFinishing());
        assertEquals(app.getString(R.string.upsell_title_both), ((TextView) reminder.findViewById(R.id.upsell_reminder_title)).getText().toString());
        assertEquals("$5.99", ((TextView) reminder.findViewById(R.id.price_text)).getText().toString());

        // Billing answers that it can't sell here; buying shows the store's error and unlocks nothing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        reminder.findViewById(R.id.buy_now).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(app.getString(R.string.android_market_error_message), shadowOf(dialog).getMessage().toString());
        assertFalse(SettingsUtils.isPreferenceSaved(app));
        assertFalse(SettingsUtils.getDuckVolumePref(app));

        // "No thanks" closes it.
        reminder.findViewById(R.id.no_thanks_button).performClick();
        assertTrue(reminder.isFinishing());
    }

    @Test
    public void upgradeScreenListsWhatIsLeftToBuy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        PremiumUpgradeActivity upgrade = OldStart.<PremiumUpgradeActivity>activity(app,
                new Intent().setClassName(app, PremiumUpgradeActivity.class.getName())
                        .putExtra("returnLocationExtra", "com.valreVel.androidPlayer.CategoryBrowserActivity")).get();
        java.util.List<String> text = Launcher.shownText(upgrade.getWindow().getDecorView());
        // Both, AirSync and artwork are still to buy, each with its price.
        assertTrue(text.toString(), text.contains(app.getString(R.string.upsell_title_both) + " \u2013 $5.99"));
        assertTrue(text.toString(), text.contains(app.getString(R.string.upsell_title_airsync) + " \u2013 $4.99"));
        assertTrue(text.toString(), text.contains(app.getString(R.string.upsell_title_artwork) + " \u2013 $1.99"));
        assertTrue(PremiumUpgradeActivity.canUserBuyMoreItems(app));
    }
}
