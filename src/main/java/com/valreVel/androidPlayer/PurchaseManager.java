package com.valreVel.androidPlayer;

import android.content.Context;
import android.text.TextUtils;

import com.valreVel.store.util.Purchase;
import com.valreVel.util.PreferenceHelper;

/**
 * The older store's products and their orders. An order is recorded per product as
 * "<orderId>:<valid>", from a verified purchase or the store's push messages; a product counts as
 * purchased only while its order is valid.
 */
public class PurchaseManager {
    /** The licence key purchases are verified with is not part of this build: nothing verifies. */
    public static final String LICENSE_KEY = null;

    public static final String SKU_PRO = "pro";
    public static final String SKU_PRO_SMS = "pro_sms";
    public static final String SKU_PRO_ANNUAL = "pro_annual";
    public static final String SKU_AIRSYNC = "airsync";
    public static final String SKU_MAGIC_RADIO = MagicRadioSubscriptions.SKU;
    /** The store's static test product, bought on test devices. */
    public static final String SKU_ALTERNATE = "android.test.purchased";

    private static final String ORDER_PREFIX = "PurchaseOrder.";

    public static boolean isPurchased(Context context, String productId) {
        if (TextUtils.isEmpty(productId)) {
            return false;
        }

        final String order = PreferenceHelper.getString(context, ORDER_PREFIX + Purchase.parseSku(productId), null);
        return order != null && order.endsWith(":true");
    }

    /**
     * Records the order of a product (the SKU's base id) with its validity.
     */
    public static void updateOrder(Context context, String sku, String orderId, boolean valid) {
        PreferenceHelper.putString(context, ORDER_PREFIX + Purchase.parseSku(sku), orderId + ":" + valid);
    }

    /**
     * True when the SIM is in a country where Pro can be paid by SMS.
     */
    public static boolean isSmsSkuEnabled(Context context) {
        return StoreActivity.isFortumoCountry(context);
    }
}
