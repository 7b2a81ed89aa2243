package com.valreVel.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * In-app product purchases through Play Billing for one activity. A purchase counts only when its
 * signature verifies against the licence key given here (Security.verifyPurchase).
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingHelper";

    private final String licenseKey;
    private BillingClient billingClient;
    private boolean verboseLogging = false;
    private final HashMap<String, ProductDetails> productDetails = new HashMap<String, ProductDetails>();
    private PurchaseFinishedListener purchaseFinishedListener = null;
    private String purchaseSku = null;

    public BillingHelper(Activity activity, String licenseKey) {
        this.licenseKey = licenseKey;
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    private void logDebug(String msg) {
        if (verboseLogging)
            Log.d(TAG, msg);
    }

    public void startSetup(BillingClientStateListener listener) {
        logDebug("starting setup");
        billingClient.startConnection(listener);
    }

    public void dispose() {
        logDebug("disposing");
        purchaseFinishedListener = null;
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Asks the store for the details of the given in-app products; the listener is told on the
     * billing thread.
     */
    public void queryInventory(List<String> skus, final PurchaseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                logDebug("product details response: " + billingResult.getResponseCode());
                List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
                if (list != null) {
                    synchronized (productDetails) {
                        for (ProductDetails details : list) {
                            productDetails.put(details.getProductId(), details);
                            skuDetails.add(new SkuDetails(details));
                        }
                    }
                }
                if (listener != null)
                    listener.onInventoryLoaded(billingResult.getResponseCode(), skuDetails);
            }
        });
    }

    /**
     * The developer payload goes to the store as the obfuscated account id. The product's details
     * must have been loaded by queryInventory first.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload) {
        ProductDetails details;
        synchronized (productDetails) {
            details = productDetails.get(sku);
        }
        if (details == null) {
            Log.w(TAG, "no product details for " + sku);
            if (listener != null)
                listener.onPurchaseFinished(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, null);
            return;
        }
        purchaseFinishedListener = listener;
        purchaseSku = sku;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .setObfuscatedAccountId(developerPayload)
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        logDebug("launch billing flow: " + result.getResponseCode());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            finishPurchase(result.getResponseCode(), null);
    }

    /**
     * Play Billing reports purchases through onPurchasesUpdated, not through activity results, so
     * no result is taken here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        logDebug("purchases updated: " + responseCode);
        Purchase verified = null;
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                if (!Security.verifyPurchase(licenseKey, purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.w(TAG, "purchase signature does not verify");
                    continue;
                }
                if (!purchase.isAcknowledged() && billingClient != null) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> logDebug("acknowledged: " + r.getResponseCode()));
                }
                if (purchase.getProducts().contains(purchaseSku))
                    verified = purchase;
            }
            if (verified == null)
                responseCode = BillingClient.BillingResponseCode.ERROR;
        }
        finishPurchase(responseCode, verified);
    }

    private void finishPurchase(int responseCode, Purchase purchase) {
        PurchaseFinishedListener listener = purchaseFinishedListener;
        String sku = purchaseSku;
        purchaseFinishedListener = null;
        purchaseSku = null;
        if (listener != null)
            listener.onPurchaseFinished(responseCode, sku, purchase);
    }
}
