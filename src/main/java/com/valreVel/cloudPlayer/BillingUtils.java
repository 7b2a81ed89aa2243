package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Purchase checks of the older upgrade screen. Purchases are the ones PremiumUtils keeps; the key
 * the old billing helper verifies them with is not part of this build.
 */
public final class BillingUtils {

    public static final String BILLING_KEY = null;

    public static final String SKU_PRO = "pro";
    public static final String SKU_PRO_KEY = "pro_key";
    public static final String SKU_LEGACY = "legacy";

    private static final String PRO_KEY_PACKAGE = "com.valreVel.androidPlayerProKey";

    private BillingUtils() {
    }

    public static boolean isPurchased(Context context, String sku) {
        return PremiumUtils.isPurchased(context, sku);
    }

    public static Long getPurchaseTime(Context context, String sku) {
        return PremiumUtils.getPurchaseTimeForSku(context, sku);
    }

    /**
     * The pro key package counts only when it is installed and signed like this app.
     */
    public static boolean isProKeyInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(PRO_KEY_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return pm.checkSignatures(context.getPackageName(), PRO_KEY_PACKAGE) == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isAlbumArtworkUnlocked(Context context) {
        return PremiumUtils.hasMusicLoverAccess(context);
    }

    public static boolean isTrialActive(Context context) {
        return PremiumUtils.isAdFillActive(context) && !PremiumUtils.isAdFillExpired(context);
    }

    public static boolean isTrialExpired(Context context) {
        return PremiumUtils.isAdFillExpired(context);
    }
}
