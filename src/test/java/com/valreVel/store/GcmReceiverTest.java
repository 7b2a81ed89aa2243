package com.valreVel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valreVel.androidPlayer.PurchaseManager;
import com.valreVel.androidPlayer.R;
import com.valreVel.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/** The older store's push receiver: the store's order and store messages, and the GCM registration. */
@RunWith(RobolectricTestRunner.class)
public class GcmReceiverTest {

    private static final String INVALID = "com.valreVel.androidPlayer.magicradio.subscription.invalid";

    private static void push(Application app, Intent intent) {
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String action, String sku, String info) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", action).putExtra("sku", sku).putExtra("info", info);
    }

    @Test
    public void ordersStoreUpdatesAndRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A new, valid order of Pro is recorded and told in a notification.
        push(app, message("ORDER_NEW", "pro", "{\"order_id\":\"GPA.1\",\"valid\":true}"));
        assertTrue(PurchaseManager.isPurchased(app, PurchaseManager.SKU_PRO));
        Notification n = shadowOf(nm).getNotification(1000);
        assertEquals(app.getString(R.string.product_unlocked, "Pro"), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The store cancels it: no longer purchased, no new notification.
        nm.cancelAll();
        push(app, message("cancel", "pro", "{\"order_id\":\"GPA.1\",\"valid\":false}"));
        assertFalse(PurchaseManager.isPurchased(app, PurchaseManager.SKU_PRO));
        assertNull(shadowOf(nm).getNotification(1000));

        // A message without an order id changes nothing.
        push(app, message("ORDER_NEW", "pro", "{\"valid\":true}"));
        assertFalse(PurchaseManager.isPurchased(app, PurchaseManager.SKU_PRO));

        // A Magic Radio order found invalid is announced to the player.
        push(app, message("ORDER_UPDATE", PurchaseManager.SKU_MAGIC_RADIO, "{\"order_id\":\"GPA.2\",\"valid\":false}"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> INVALID.equals(i.getAction())));

        // The store's offer changed: the cached feature list is dropped.
        FeatureStore.cacheFeatures(app, new ByteArrayInputStream("{\"results\":[{\"type\":0,\"productId\":\"pro\"}]}".getBytes("UTF-8")));
        assertTrue(FeatureStore.isCacheValid(app));
        push(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "STORE_UPDATE"));
        assertFalse(FeatureStore.isCacheValid(app));

        // GCM hands over the registration id.
        push(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-7"));
        assertEquals("reg-7", PreferenceHelper.getString(app, "GcmRegistrationId", null));
    }
}
