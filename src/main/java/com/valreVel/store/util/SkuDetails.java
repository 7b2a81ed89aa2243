package com.valreVel.store.util;

/**
 * Store details of one in-app product, as the older store's billing helper reports them.
 */
public class SkuDetails {
    private final com.valreVel.billing.google.SkuDetails details;

    SkuDetails(com.valreVel.billing.google.SkuDetails details) {
        this.details = details;
    }

    public String getSku() {
        return details.getSku();
    }

    public String getTitle() {
        return details.getTitle();
    }

    /**
     * The price as the store formats it, or null when the product has no one-time offer.
     */
    public String getPrice() {
        return details.getPrice();
    }
}
