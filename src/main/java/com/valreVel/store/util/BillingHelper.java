package com.valreVel.store.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.valreVel.androidPlayer.InventoryListener;
import com.valreVel.androidPlayer.PurchaseFinishedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing of the older store, on Play Billing (com.valreVel.billing.google.BillingHelper).
 * A purchase is handed on only when its signature verifies against the licence key.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * Told once when setup ends; success is false when no store answers.
     */
    public interface SetupListener {
        void onSetupFinished(boolean success, int responseCode);
    }

    private com.valreVel.billing.google.BillingHelper helper;
    private boolean debugLogging = false;
    private boolean setupDone = false;

    public BillingHelper(Activity activity, String licenseKey) {
        helper = new com.valreVel.billing.google.BillingHelper(activity, licenseKey);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
        helper.setVerboseLogging(enable);
    }

    public void startSetup(final SetupListener listener) {
        helper.startSetup(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                finishSetup(listener, billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                finishSetup(listener, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    private void finishSetup(SetupListener listener, int responseCode) {
        synchronized (this) {
            if (setupDone) {
                return;
            }
            setupDone = true;
        }

        if (debugLogging) {
            Log.d(TAG, "setup finished: " + responseCode);
        }
        if (listener != null) {
            listener.onSetupFinished(responseCode == BillingClient.BillingResponseCode.OK, responseCode);
        }
    }

    /**
     * Asks the store for the prices of the given SKUs.
     */
    public void queryInventory(List<String> skus, final InventoryListener listener) {
        helper.queryInventory(skus, new com.valreVel.billing.google.PurchaseListener() {
            @Override
            public void onInventoryLoaded(int responseCode, List<com.valreVel.billing.google.SkuDetails> details) {
                final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
                if (details != null) {
                    for (com.valreVel.billing.google.SkuDetails d : details) {
                        skuDetails.add(new SkuDetails(d));
                    }
                }
                if (listener != null) {
                    listener.onInventoryLoaded(responseCode, skuDetails);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener, String developerPayload) {
        helper.launchPurchaseFlow(activity, sku, requestCode, new com.valreVel.billing.google.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(int responseCode, String sku, com.android.billingclient.api.Purchase purchase) {
                if (listener != null) {
                    listener.onPurchaseFinished(responseCode, sku, purchase != null ? new Purchase(sku, purchase) : null);
                }
            }
        }, developerPayload);
    }

    /**
     * Subscriptions go through the same flow; the store tells the product's type by its id.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload) {
        launchPurchaseFlow(activity, sku, requestCode, listener, developerPayload);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }
}
