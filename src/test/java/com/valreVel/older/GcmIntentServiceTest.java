package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valreVel.androidPlayer.GCMIntentService;
import com.valreVel.androidPlayer.MagicRadioSubscriptions;
import com.valreVel.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older push service: a store message cancelling a Magic Radio order is recorded and told to the player. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private static final String INVALID = "com.valreVel.androidPlayer.magicradio.subscription.invalid";

    private static Intent message(Application app, String action, String sku, String info) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
                .putExtra("action", action).putExtra("sku", sku).putExtra("info", info);
    }

    private static boolean invalidSent(Application app) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> INVALID.equals(i.getAction()));
    }

    @Test
    public void cancelledSubscriptionIsRecordedAndAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OldStart.intentService(app, message(app, "cancel", MagicRadioSubscriptions.SKU, "{\"order_id\":\"o-17\",\"valid\":false}"));
        assertEquals("o-17:false", PreferenceHelper.getString(app, "MagicRadioSubscription.magicradio", null));
        assertTrue(invalidSent(app));
    }

    @Test
    public void validOrdersBrokenMessagesAndRegistrations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Still valid: nothing is cancelled.
        OldStart.intentService(app, message(app, "cancel", MagicRadioSubscriptions.SKU, "{\"order_id\":\"o-18\",\"valid\":true}"));
        // No order id: nothing is cancelled.
        OldStart.intentService(app, message(app, "cancel", MagicRadioSubscriptions.SKU, "{\"valid\":false}"));
        assertNull(PreferenceHelper.getString(app, "MagicRadioSubscription.magicradio", null));
        // Another product's cancellation is recorded but is no Magic Radio news.
        OldStart.intentService(app, message(app, "cancel", "pro", "{\"order_id\":\"o-19\",\"valid\":false}"));
        assertEquals("o-19:false", PreferenceHelper.getString(app, "MagicRadioSubscription.pro", null));
        assertFalse(invalidSent(app));
        // A registration keeps the id GCM gave.
        OldStart.intentService(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setClassName(app, GCMIntentService.class.getName()).putExtra("registration_id", "reg-1"));
        assertEquals("reg-1", PreferenceHelper.getString(app, "GcmRegistrationId", null));
    }
}
