package com.valreVel.billing.google;

import com.android.billingclient.api.ProductDetails;

/**
 * Store details of one in-app product.
 */
public class SkuDetails {
    final ProductDetails productDetails;

    SkuDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public String getSku() {
        return productDetails.getProductId();
    }

    public String getTitle() {
        return productDetails.getTitle();
    }

    /**
     * The price as the store formats it, or null when the product has no one-time offer.
     */
    public String getPrice() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getFormattedPrice() : null;
    }

    public double getPriceAmount() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getPriceAmountMicros() / 1000000.0 : 0;
    }

    public String getCurrencyCode() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getPriceCurrencyCode() : null;
    }
}
