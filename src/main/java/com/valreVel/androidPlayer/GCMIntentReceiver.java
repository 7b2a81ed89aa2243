/*
 * Receives registration and message broadcasts. startRegistration runs registerWithGcm on a new
 * thread, and an empty registration id clears the stored one. onReceive routes REGISTRATION
 * intents to the registration store and RECEIVE intents to onReceiveMessage. That method
 * dispatches on the "action" extra to order, store or handleFortumoUpdate handlers. Order updates
 * parse a JSON "info" extra, update PurchaseManager and refresh StoreCache, and may post a
 * notification or send a subscription-invalid broadcast.
 */
package com.valreVel.androidPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.util.DeviceUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GCMIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMIntentReceiver";

    public static void startRegistration(Context context) {

        Thread t = new Thread(new GcmRegisterRunnable(context));

        t.start();
    }

    /**
     * Synchronized on the class, so registrations started on several threads run one at a time. A
     * register failure is logged and treated like an empty id, which sets the stored id to null.
     */
    static synchronized void registerWithGcm(Context context) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        if (gcm == null) {
            Log.e(TAG, "null gcm");
            return;
        }

        String regId = null;
        try {
            regId = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (Exception e) {
            Log.e(TAG, "register error", e);
        }

        if (TextUtils.isEmpty(regId)) {
            RegistrationIdStore.setRegistrationId(context, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "null intent");
            return;
        }
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "empty action");
            return;
        }

        // A non-empty registration_id is stored. An empty one goes to handleEmptyRegistration,
        // which has no body.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            final String registrationId = intent.getStringExtra("registration_id");
            if (TextUtils.isEmpty(registrationId)) {
                handleEmptyRegistration(context);
            } else {
                saveRegistrationId(context, registrationId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onReceiveMessage(context, intent);
        } else {
            Log.d(TAG, "Unknown intent: " + intent);
        }
    }

    private void saveRegistrationId(final Context context, final String registrationId) {
        RegistrationIdStore.setRegistrationId(context, registrationId);
    }

    private void handleEmptyRegistration(final Context context) {
    }

    /**
     * Logs every extra with its type, then routes on the "action" string. "cancel" and
     * "ORDER_UPDATE" share the non-new order path. Any other action value falls through with no
     * handling.
     */
    private void onReceiveMessage(final Context context, final Intent intent) {

        final Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            final Object value = extras.get(key);
            Log.d(TAG, String.format("key [%s] = %s (%s)", key, value, value.getClass().getName()));
        }

        if (intent.hasExtra("action")) {
            final String action = intent.getStringExtra("action");

            if (TextUtils.isEmpty(action)) {
                Log.e(TAG, "action is empty");
            } else if ("cancel".equals(action) || "ORDER_UPDATE".equals(action)) {
                handleOrderUpdate(context, intent, false);
            } else if ("ORDER_NEW".equals(action)) {
                handleOrderUpdate(context, intent, true);
            } else if ("STORE_UPDATE".equals(action)) {
                handleStoreUpdate(context, intent);
            } else if ("FORTUMO_UPDATE".equals(action)) {
                handleFortumoUpdate(context, intent);
            }
        } else {
            Log.d(TAG, "action key is missing");
        }
    }

    /**
     * Maps the three known SKUs to display names and returns null for any other SKU. Null
     * suppresses the purchase notification.
     */
    private String getProductName(final String sku) {
        if (PurchaseManager.SKU_PRO.equals(sku))
            return "Pro";
        else if (PurchaseManager.SKU_AIRSYNC.equals(sku))
            return "AirSync";
        else if (PurchaseManager.SKU_MAGIC_RADIO.equals(sku))
            return "Magic Radio";

        return null;
    }

    /**
     * Needs both "sku" and "info" extras, and info must be JSON with "order_id" and "valid". A
     * parse error, a missing key or an empty order id returns early with nothing recorded. For
     * example, a magic-radio SKU with info {"order_id":"A1","valid":false} records an invalid
     * order and refreshes the store cache. It posts no notification and sends the
     * subscription-invalid broadcast.
     */
    private void handleOrderUpdate(final Context context, final Intent intent, final boolean newOrder) {
        final String sku  = intent.getStringExtra("sku");
        final String info = intent.getStringExtra("info");

        if (TextUtils.isEmpty(sku) || TextUtils.isEmpty(info)) {
            Log.e(TAG, "onOrderNewOrUpdate: missing sku or info key");
            return;
        }

        String orderId = null;
        boolean valid = true;

        try {
            JSONObject json = new JSONObject(info);
            orderId = json.getString("order_id");
            valid = json.getBoolean("valid");
        } catch (Exception e) {
            Log.e(TAG, "onOrderNewOrUpdate: json error", e);
            return;
        }

        if (TextUtils.isEmpty(orderId)) {
            Log.e(TAG, "onOrderNewOrUpdate: missing order_id key");
            return;
        }

        Log.d(TAG, String.format("onOrderNewOrUpdate: sku=[%s] orderId=[%s] valid=[%b]", sku, orderId, valid));

        PurchaseManager.updateOrder(context, sku, orderId, valid);

        com.valreVel.store.StoreCache.refresh(context);

        if (newOrder && valid) {
            final String product = getProductName(sku);
            if (product != null) {
                // Tapping the notification opens the app's launch intent. FLAG_IMMUTABLE keeps the
                // receiving side from changing the wrapped intent.
                final PendingIntent pi = PendingIntent.getActivity(
                    context, 0, DeviceUtils.getLaunchIntent(context), PendingIntent.FLAG_IMMUTABLE);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general")
                    .setSmallIcon(R.drawable.stat_notify_musicplayer)
                    .setContentTitle(context.getString(R.string.valrevel_purchase))
                    .setContentText(context.getResources().getString(
                        R.string.product_unlocked, product))
                    .setContentIntent(pi)
                    .setAutoCancel(true);

                final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

                if (nm != null) {
                    // A fixed id, so a newer purchase notification replaces the older one instead
                    // of stacking.
                    final int id = 1000;
                    nm.cancel(id);
                    nm.notify(id, builder.build());
                }
            }
        }

        if (!valid && PurchaseManager.SKU_MAGIC_RADIO.equals(sku)) {
            context.sendBroadcast(new Intent("com.valreVel.androidPlayer.magicradio.subscription.invalid"));
        }
    }

    private void handleStoreUpdate(final Context context, final Intent intent) {
        Log.d(TAG, "onStoreUpdate");
        com.valreVel.store.StoreCache.refresh(context);
    }

    private void handleFortumoUpdate(final Context context, final Intent intent) {
        Log.d(TAG, "onFortumoUpdate");
        StoreActivity.invalidateFortumoCache(context);
    }
}
