/*
 * Drives the upgrade screen: onCreate builds the SKU list, starts billing setup and attaches one
 * fragment, and the store fragment calls back to load the bundled feature JSON, filter it by what
 * the user owns and attach localized prices. A purchase sets the sku field and then launches the
 * billing flow with request code 1024. onActivityResult hands the result to billingHelper first.
 * The skuDetails map is read by both the pricing and the analytics code, and pricing reads it
 * under its own lock. The classic flag decides the SKUs, the title, the fragment type and whether
 * filtering and pricing do anything.
 */
package com.valreVel.cloudPlayer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.valreVel.androidPlayer.MetadataService;
import com.valreVel.androidPlayer.R;
import com.valreVel.billing.google.BillingHelper;
import com.valreVel.billing.google.PurchaseFinishedListener;
import com.valreVel.billing.google.PurchaseListener;
import com.valreVel.billing.google.SkuDetails;
import com.valreVel.store.Feature;
import com.valreVel.store.StoreCallbacks;
import com.valreVel.store.StoreFragment;
import com.valreVel.sync.SyncService;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.UUID;

/**
 * Store screen that lists features and runs the in-app billing flow. The SKU list, title and
 * fragment all depend on App.isClassicPlayer.
 */
public class UpgradeActivity extends TitledActivity implements StoreCallbacks {
    Fragment currentFragment = null;
    BillingHelper billingHelper = null;
    ArrayList<String> skus = null;
    HashMap<String, SkuDetails> skuDetails = null;

    /**
     * The SKU bought by launchPurchaseFlow; it is replaced by the "SKU" extra or by the feature a
     * user picks.
     */
    String sku = "cloudplayer_platinum";
    boolean hasSkuExtra = false;

    PurchaseListener purchaseListener = new UpgradePurchaseListener(this);
    PurchaseFinishedListener billingListener = new UpgradeBillingListener(this);
    Runnable refreshRunnable = new UpgradeRefreshRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();

        Intent intent;

        skus = new ArrayList<String>();
        if (App.isClassicPlayer) {
            skus.add("pro");
            skus.add("pro_upgrade");
            skus.add("chromecast");
        }
        else
            skus.add("cloudplayer_platinum");

        skuDetails = new HashMap<String, SkuDetails>();

        intent = getIntent();
        // The extra is added to the SKU list even if it is already there, then removed from the
        // intent so later reads of getIntent no longer see it.
        if (intent != null && intent.hasExtra("SKU")) {
            sku = intent.getStringExtra("SKU");
            skus.add(sku);
            intent.removeExtra("SKU");

            hasSkuExtra = true;
        }

        // set up in-app billing
        try {
            // Any exception here is logged and billingHelper stays null, while the fragment below
            // is still attached.
            billingHelper = new BillingHelper(this, BillingUtils.BILLING_KEY);

            // verbose logging off
            billingHelper.setVerboseLogging(false);

            billingHelper.startSetup(new UpgradeSetupListener(this));
        }
        catch (Exception e) {
            Log.e("UpgradeActivity", "error setting up in-app billing", e);
        }

        FragmentManager fragmentManager = getFragmentManager();

        // On recreation the fragment already restored under the tag is reused, which avoids adding
        // a second copy to the container.
        if (savedInstanceState != null)
            currentFragment = fragmentManager.findFragmentByTag("UpgradeFragment");

        if (currentFragment == null) {
            if (App.isClassicPlayer)
                currentFragment = new StoreFragment();
            else
                currentFragment = new ClassicUpgradeFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.main_container, currentFragment, "UpgradeFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        Intent intent = getIntent();

        // When the "Root" extra is true, HomeActivity is started before this activity closes.
        boolean shouldFinish = intent.getBooleanExtra("Root", false);
        if (shouldFinish) {
            Context context = getApplicationContext();

            Intent startIntent = new Intent(context, HomeActivity.class);
            startActivity(startIntent);
        }

        super.finish();
    }

    @Override
    protected int getTitleResource() {
        return App.isClassicPlayer ? R.string.add_features : R.string.upgrade_cloudplayer;
    }

    final void logPurchaseAnswers(Context context, String sku, boolean success) {
        try {
            // Expired trials also count, so the attribute is 1 for anyone who ever had a trial.
            boolean fromTrial = BillingUtils.isTrialActive(context) || BillingUtils.isTrialExpired(context);

            PurchaseEvent event = new PurchaseEvent().putItemType("Software").putItemId(sku).putSuccess(
                    success).putCustomAttribute("FromTrial", fromTrial ? 1 : 0);

            SkuDetails skuDetail = skuDetails.get(sku);
            // Price, currency and name are added only when details for this SKU were loaded. An
            // unknown currency code makes Currency.getInstance throw, and that is caught below.
            if (skuDetail != null)
                event.putItemPrice(BigDecimal.valueOf(skuDetail.getPriceAmount())).putCurrency(Currency.getInstance(skuDetail.getCurrencyCode())).putItemName(skuDetail.getTitle());

            Answers.getInstance().logPurchase(event);
        }
        catch (Exception e) {
            Log.e("UpgradeActivity", "answers error", e);
        }
    }

    final void launchPurchaseFlow() {
        Context context = getApplicationContext();

        try {
            // The sync account name is used as the payload, falling back to a random UUID when
            // there is none.
            String developerPayload = SyncAccountUtils.getAccountName(context);
            if (developerPayload == null)
                developerPayload = UUID.randomUUID().toString();

            billingHelper.launchPurchaseFlow(this, sku, 1024, billingListener, developerPayload);
        }
        catch (Exception e) {
            Log.d("UpgradeActivity", "error launching purchase flow", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1024 from launchPurchaseFlow is consumed by the helper; any other result
        // goes to the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves here
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void onPurchaseUnlocked() {
        Context context = getApplicationContext();

        Toast toast = Toast.makeText(context, R.string.purchase_unlocked, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        if (App.isClassicPlayer) {
            if (currentFragment instanceof StoreFragment)
                ((StoreFragment) currentFragment).refreshFeatures();

            // A chromecast purchase only refreshes the list; other purchases may start artwork
            // setup and a sync. Outside classic mode the screen closes instead.
            if (!"chromecast".equals(sku)) {
                if (BillingUtils.isAlbumArtworkUnlocked(context)) {
                    Intent intent = new Intent(context, MetadataService.class);
                    intent.setAction("com.valreVel.albumArtwork.initialize");
                    context.startService(intent);
                }

                if (SyncAccountUtils.isSyncEnabled(context))
                    SyncService.requestSync(context);
            }
        }
        else
            finish();
    }

    @Override
    public InputStream openFeaturesFile() {
        InputStream is = null;
        try {
            AssetManager am = getAssets();
            is = am.open("store/classic.json");
        }
        catch (Exception e) {
            Log.e("UpgradeActivity", "error opening features file", e);
        }
        return is;
    }

    @Override
    public boolean onPurchaseRequested(Feature feature) {
        // type 0 is an in-app product
        boolean handled = feature.mType == 0;
        if (handled) {
            // get the correct sku for this feature
            this.sku = getSkuForFeature(feature);
            launchPurchaseFlow();
        }
        return handled;
    }

    private String getSkuForFeature(Feature feature) {
        // Example: product "pro" on sale at 30 percent gives "pro.30", so sale prices are bought
        // and looked up under their own SKU.
        String sku = feature.mProductId;
        if (feature.mOnSale)
            sku = sku + String.format(".%d", feature.mPercentOff);
        return sku;
    }

    private static ArrayList<Feature> filterFeatures(Context context, ArrayList<Feature> features, boolean refresh) {
        if (!App.isClassicPlayer)
            return features;

        boolean hasPro = BillingUtils.isPurchased(context, BillingUtils.SKU_PRO_KEY) || BillingUtils.isProKeyInstalled(context);

        Long proPurchaseTime = BillingUtils.getPurchaseTime(context, BillingUtils.SKU_PRO);
        Long proUpgradePurchaseTime = BillingUtils.getPurchaseTime(context, "pro_upgrade");

        boolean hasLegacyPurchase = BillingUtils.isPurchased(context, BillingUtils.SKU_LEGACY);
        boolean hasChromecast = BillingUtils.isPurchased(context, "chromecast");

        boolean hasProFeature = proPurchaseTime != null;
        boolean hasProUpgradeFeature = proUpgradePurchaseTime != null;

        // A fresh user owns nothing, so the upgrade is hidden and "pro" is shown. A user with only
        // the legacy purchase or the pro key sees "pro_upgrade" and not "pro". Owners of either
        // item keep seeing what they own.
        boolean showProUpgrade = hasProUpgradeFeature || (!hasProFeature && (hasPro || hasLegacyPurchase));

        boolean showPro = hasProFeature || !showProUpgrade;

        // Chromecast appears for owners, or for users whose pro or pro_upgrade purchase time is
        // below the cutoff.
        boolean showChromecast = hasChromecast || (hasProFeature &&
                proPurchaseTime < 1470009600000L /* 2016-08-01 00:00:00 UTC */) ||
                (hasProUpgradeFeature && proUpgradePurchaseTime < 1470009600000L);

        ArrayList<Feature> filteredFeatures = new ArrayList<Feature>();

        for (Feature feature : features) {
            // type 0 is an in-app product, type 1 a paid app
            if (feature.mType == 0) {
                if ("pro".equals(feature.mProductId) && !showPro)
                    continue;
                if ("pro_upgrade".equals(feature.mProductId) && !showProUpgrade)
                    continue;
                if ("chromecast".equals(feature.mProductId) && !showChromecast)
                    continue;

                // Pro and pro_upgrade count as purchased from their stored purchase times as well
                // as from isPurchased.
                feature.mPurchased = ("pro".equals(feature.mProductId) && hasProFeature)
                        || ("pro_upgrade".equals(feature.mProductId) && hasProUpgradeFeature) || BillingUtils.isPurchased(context, feature.mProductId);
            }
            else if (feature.mType == 1) {
                // Type 1 entries other than the pro key app, and entries of any other type, are
                // kept unchanged.
                if ("com.valreVel.androidPlayerProKey".equals(feature.mPackageName)) {
                    // don't show the pro key app to pro or pro upgrade owners
                    if (hasProFeature || hasProUpgradeFeature)
                        continue;

                    feature.mPurchased = hasPro;
                }
            }
            filteredFeatures.add(feature);
        }

        return filteredFeatures;
    }

    @Override
    public ArrayList<Feature> applyPrices(ArrayList<Feature> features, boolean refresh) {
        // Outside classic mode the list comes back unfiltered and without prices.
        ArrayList<Feature> filteredFeatures = filterFeatures(getApplicationContext(), features, refresh);

        if (!App.isClassicPlayer)
            return filteredFeatures;

        // This loop walks the input list, and the filtered list holds those same objects, so
        // prices set here show in the result.
        for (Feature feature : features) {
            if (feature.mType != 0)
                continue;

            String priceReadable = null;

            final String sku = getSkuForFeature(feature);

            synchronized (skuDetails) {
                if (skuDetails.containsKey(sku)) {
                    SkuDetails skuDetail = skuDetails.get(sku);
                    if (skuDetail != null) {
                        priceReadable = skuDetail.getPrice();
                        // An empty price string counts as missing, which leaves the feature's
                        // existing readable price in place.
                        if (TextUtils.isEmpty(priceReadable))
                            priceReadable = null;
                    }
                }
            }

            if (priceReadable != null) {
                if (feature.mOnSale)
                    feature.mPriceOnSaleReadable = priceReadable;
                else
                    feature.mPriceReadable = priceReadable;
            }
        }
        return filteredFeatures;
    }
}
