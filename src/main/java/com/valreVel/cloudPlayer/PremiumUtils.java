package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.valreVel.util.PrefUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Licence state of the app. Purchases are stored only after BaseActivity has verified them with
 * Security.verifyPurchase(activeLicenseKey, ...); with no licence key nothing verifies, nothing is
 * stored and every check below answers unpaid.
 */
public final class PremiumUtils {

    private static final String PURCHASE_PREFIX = "PurchaseTime_";

    /**
     * The public key the Play purchases are verified with. It is not part of this build.
     */
    public static final String activeLicenseKey = null;

    public static final String premiumSku = App.isClassicPlayer ? "pro" : "cloudplayer_platinum";

    public static final String[] twistpassSkus = {"twistpass", "twistpass_annual"};
    public static final String[] TWISTPASS_SKUS = twistpassSkus;

    public static final String[] PRO_SKUS = {"pro", "pro_sms", "pro_annual"};
    public static final String[] AIRSYNC_SKUS = {"airsync"};
    public static final String[] MUSIC_AND_PODCAST_SKUS = {"music_lover", "podcast"};

    private PremiumUtils() {
    }

    // stored purchases

    public static Long getPurchaseTimeForSku(Context context, String sku) {
        if (sku == null || !PrefUtils.existsInPrefs(context, PURCHASE_PREFIX + sku)) {
            return null;
        }
        return PrefUtils.getLongPref(context, PURCHASE_PREFIX + sku, 0L);
    }

    /**
     * The earliest purchase time among the given SKUs, or null when none was bought.
     */
    public static Long getPurchaseTimeForSkuArray(Context context, String[] skus) {
        Long earliest = null;
        for (String sku : skus) {
            Long time = getPurchaseTimeForSku(context, sku);
            if (time != null && (earliest == null || time < earliest)) {
                earliest = time;
            }
        }
        return earliest;
    }

    public static boolean hasPurchaseForSku(Context context, String sku) {
        return getPurchaseTimeForSku(context, sku) != null;
    }

    public static boolean hasPurchaseForSkuArray(Context context, String[] skus) {
        return getPurchaseTimeForSkuArray(context, skus) != null;
    }

    public static boolean isPurchased(Context context, String sku) {
        return hasPurchaseForSku(context, sku);
    }

    public static Long getPremiumPurchaseTime(Context context) {
        if (App.isClassicPlayer) {
            return getPurchaseTimeForSkuArray(context, PRO_SKUS);
        }
        return getPurchaseTimeForSku(context, premiumSku);
    }

    public static void savePurchase(Context context, Purchase purchase) {
        for (String sku : purchase.getProducts()) {
            PrefUtils.setLongPref(context, PURCHASE_PREFIX + sku, purchase.getPurchaseTime());
        }
    }

    /**
     * Replaces the stored purchases with the given list (the full list the store returned).
     */
    public static void saveAllPurchases(Context context, List<Purchase> purchases) {
        PrefUtils.removePrefsWithPrefixes(context, new String[] {PURCHASE_PREFIX});
        for (Purchase purchase : purchases) {
            savePurchase(context, purchase);
        }
    }

    public static void reportInAppPurchase(Context context, Purchase purchase) {
        Bundle params = new Bundle();
        params.putString("sku", String.join(",", purchase.getProducts()));
        App.logEventWithParams(context, "dt_purchase", params);
    }

    /**
     * Drops the cached values so the next checks read the stored purchases again.
     */
    public static void refreshPremiumStatus(Context context) {
        PrefUtils.clearCacheWithPrefixes(context, new String[] {PURCHASE_PREFIX});
    }

    // access checks

    public static boolean isTestFlagSet(Context context) {
        return PrefUtils.getBoolean(context, "TestFlag", false);
    }

    public static boolean hasTwistpass(Context context) {
        return hasPurchaseForSkuArray(context, twistpassSkus);
    }

    public static boolean isPremium(Context context) {
        return getPremiumPurchaseTime(context) != null || hasTwistpass(context);
    }

    public static boolean isAdsRestricted(Context context) {
        return isPremium(context);
    }

    public static boolean isAdFree(Context context) {
        return isPremium(context);
    }

    public static boolean isAdsAllowed(Context context) {
        return !isAdsRestricted(context);
    }

    public static boolean isCloudSyncEnabled(Context context) {
        return hasTwistpass(context);
    }

    public static boolean hasProAccess(Context context) {
        return isPremium(context);
    }

    public static boolean hasAirPlayAccess(Context context) {
        return isPremium(context);
    }

    public static boolean hasFireTvAccess(Context context) {
        return isPremium(context) || hasPurchaseForSku(context, "firetv");
    }

    public static boolean hasEqAccess(Context context) {
        return isPremium(context);
    }

    public static boolean hasLoudnessAccess(Context context) {
        return isPremium(context) || hasPurchaseForSku(context, "loudness_normalization");
    }

    public static boolean hasAirSyncLicense(Context context) {
        return hasPurchaseForSkuArray(context, AIRSYNC_SKUS);
    }

    public static boolean hasAirSyncAccess(Context context) {
        return isPremium(context) || hasAirSyncLicense(context);
    }

    public static boolean hasMusicLoverAccess(Context context) {
        return isPremium(context) || hasPurchaseForSku(context, MUSIC_AND_PODCAST_SKUS[0]);
    }

    public static boolean hasPodcastAccess(Context context) {
        return isPremium(context) || hasPurchaseForSku(context, MUSIC_AND_PODCAST_SKUS[1]);
    }

    // regional offers

    private static final List<String> EURO_COUNTRIES = Arrays.asList("AT", "BE", "CY", "DE", "EE", "ES", "FI", "FR",
            "GR", "HR", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PT", "SI", "SK");

    private static String getCountry(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    /**
     * The TwistPass prompt is offered outside the euro area.
     */
    public static boolean shouldShowRegionalPrompt(Context context) {
        return !hasTwistpass(context) && !EURO_COUNTRIES.contains(getCountry(context));
    }

    public static boolean shouldShowEuroOffer(Context context) {
        return !hasTwistpass(context) && EURO_COUNTRIES.contains(getCountry(context));
    }

    // ad-fill trial: setAdFill starts a trial that runs for the given interval

    public static void setAdFill(Context context, boolean active, long intervalMs) {
        PrefUtils.setBooleanPref(context, "AdFillActive", active);
        PrefUtils.setLongPref(context, "AdFillExpiry", System.currentTimeMillis() + intervalMs);
        PrefUtils.setIntPref(context, "AdFillCount", PrefUtils.getIntPref(context, "AdFillCount", 0) + 1);
    }

    public static boolean isAdFillActive(Context context) {
        return PrefUtils.getBoolean(context, "AdFillActive", false);
    }

    public static boolean isAdFillExpired(Context context) {
        long expiry = PrefUtils.getLongPref(context, "AdFillExpiry", 0L);
        return expiry != 0L && System.currentTimeMillis() >= expiry;
    }

    public static boolean hasAdFillCount(Context context) {
        return PrefUtils.getIntPref(context, "AdFillCount", 0) > 0;
    }
}
