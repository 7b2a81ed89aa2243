package com.valreVel.store.util;

/**
 * One verified purchase of the older store. The SKU is the id bought, which may carry a price
 * tier or sale suffix ("pro.20", "pro_annual.annual_2499.20"); the product id is its base.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String token;
    private final String developerPayload;
    private final long purchaseTime;

    public Purchase(String sku, String orderId, String token, String developerPayload, long purchaseTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }

    Purchase(String sku, com.android.billingclient.api.Purchase purchase) {
        this(sku, purchase.getOrderId(), purchase.getPurchaseToken(),
                purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null,
                purchase.getPurchaseTime());
    }

    /**
     * The base product id of a SKU: the part before the first '.'.
     */
    public static String parseSku(String sku) {
        if (sku == null) {
            return null;
        }

        final int dot = sku.indexOf('.');
        return dot < 0 ? sku : sku.substring(0, dot);
    }

    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return parseSku(sku);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
