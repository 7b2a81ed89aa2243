/*
 * Runs the in-app store screen and its two payment paths: Google Play billing through
 * BillingHelper, and an SMS purchase priced from a cached XML file. Static methods download or
 * reuse that XML and match the SIM's country and operator against it. The first match is kept in
 * the shared fortumoPaymentInfo field, which filterAndPriceFeatures and onPurchaseRequested read
 * later. onCreate builds the SKU list and starts billing setup; a purchase requested before setup
 * completes is parked in purchaseFeature with pendingPurchase set. The list, detail and screenshot
 * fragments take turns in one container by tag, and navigateBack walks them in reverse.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import android.view.Menu;
import android.view.MenuItem;
import com.valreVel.helpers.ApiClient;
import com.valreVel.store.Feature;
import com.valreVel.store.FeatureFetcher;
import com.valreVel.androidPlayer.InventoryListener;
import com.valreVel.store.util.Purchase;
import com.valreVel.androidPlayer.PurchaseFinishedListener;
import com.valreVel.util.DeviceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.HashMultimap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class StoreActivity extends NavigationActivity implements com.valreVel.store.FeatureListCallbacks, com.valreVel.store.FeatureSource {
    /** Only purchases made after this date are reported */
    private static final Date proPurchaseCutoff = new Date(1370995200000L);

    public static final void start(Context context) {
        final Intent intent = createIntent(context);
        context.startActivity(intent);
    }

    public static final Intent createIntent(Context context) {
        return new Intent(context, StoreActivity.class);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.add_features);
    }

    /**
     * Shared by all instances and null until loadFortumoPricing finds a matching operator. While
     * it is null, the SMS Pro SKU is priced from priceMap and bought through Play billing like any
     * other SKU.
     */
    private static PaymentInfo fortumoPaymentInfo = null;

    /**
     * Only a SIM whose country is in isFortumoCountry's list starts a CountryPaymentLoader; other
     * SIMs leave fortumoPaymentInfo as it is.
     */
    public static void startCountryCheck(Context context) {
        if (isFortumoCountry(context)) {
            new CountryPaymentLoader(context).start();
        }
    }

    /**
     * Deleting the cached file forces a fresh download on the next load, because
     * loadFortumoPricing treats a missing file like a stale one. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    public static void invalidateFortumoCache(Context context) {
        try {
            File paymentFile = context.getFileStreamPath("fortumo-pro.xml");
            if (paymentFile.exists()) {
                paymentFile.delete();
            }

            startCountryCheck(context);
        } catch (Exception e) {
            Log.e("StoreActivity", "invalidate fortumo error", e);
        }
    }
        
    /**
     * Fills fortumoPaymentInfo from the first operator entry that matches the device SIM. The
     * search runs country, then price, then message profile, then operator, so earlier entries in
     * the XML win. It returns without any change when the response, the telephony service or the
     * SIM data is missing, or when nothing matches.
     */
    static void loadFortumoPricing(Context context) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        InputStream inputStream = null;
        Serializer serializer = new Persister();
        final File paymentFile = context.getFileStreamPath("fortumo-pro.xml");
        // The cached file is used only while it is less than 72 hours old (72 * 60 * 60 * 1000 =
        // 259,200,000 ms). A missing or older file triggers a download into the same path.
        if (!paymentFile.exists() || System.currentTimeMillis() - paymentFile.lastModified() > 72 * 60 * 60 * 1000) {
            // When the fortumo.url system property is set, it replaces the built-in address.
            final URL paymentURL = new URL(System.getProperty("fortumo.url", "https://cdn.example/fortumo/pro.xml"));
            // If the download fails, the old file is not read even if it exists: inputStream stays
            // null and the bundled asset below is parsed instead.
            if (com.valreVel.util.NetworkUtils.download(paymentURL, paymentFile)) {
                inputStream = context.openFileInput("fortumo-pro.xml");
            } else {
                Log.e("StoreActivity", "failed to download fortumo xml");
            }
        } else {
            inputStream = context.openFileInput("fortumo-pro.xml");
        }

        // fall back to the bundled copy
        if (inputStream == null) {
            inputStream = context.getAssets().open("fortumo-pro.xml");
        }

        // Persister.read throws when a required attribute or element is absent, so a malformed
        // file ends this method with an exception rather than a partial result.
        final ServicesApiResponse response = serializer.read(ServicesApiResponse.class, inputStream);
        if (response == null) {
            Log.e("StoreActivity", "ServicesApiResponse is null");
            return;
        }

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        if (tm == null) {
            return;
        }

        final String simOperator = tm.getSimOperator();
        final String simCountry = tm.getSimCountryIso();
        // getSimOperator gives the mcc followed by the mnc. Both it and the country ISO are
        // needed, and an empty value for either ends the search.
        if (TextUtils.isEmpty(simOperator) || TextUtils.isEmpty(simCountry)) {
            return;
        }

        // Service and its countries list are required by the mapping, so both are present after a
        // successful read.
        final List<Country> countries = response.getService().getCountries();
        for (final Country country : countries) {
            // The comparison ignores case, so a SIM ISO of "pl" matches an entry coded "PL".
            if (country.getCode().equalsIgnoreCase(simCountry)) {
                if (!country.isApproved()) {
                    Log.d("StoreActivity", "skipping un-approved fortumo country");
                    continue;
                }

                final List<Price> prices = country.getPrices();
                for (final Price price : prices) {
                    final List<MessageProfile> profiles = price.getMessageProfiles();
                    for (final MessageProfile profile : profiles) {
                        final List<Operator> operators = profile.getOperators();
                        for (final Operator operator : operators) {
                            boolean found = false;
                            final List<Code> codes = operator.getCodes();
                            // An operator without codes matches any SIM only when its profile
                            // allows all operators. When codes are present, only an exact mcc and
                            // mnc match counts, whatever the flag says.
                            if (codes == null && profile.getAllOperators()) {
                                // all operators
                                found = true;
                            }

                            if (codes != null) {
                                for (final Code code : codes) {
                                    final String mnc = code.getMnc();
                                    String mcc = code.getMcc();
                    
                                    // Pads the mcc with zeros until mcc plus mnc reaches the SIM
                                    // operator's length. For simOperator "12301" with mcc "123"
                                    // and mnc "1", pad is 5 - 3 - 1 = 1, giving "1230" + "1" =
                                    // "12301". With mnc "01", pad is 0 and "123" + "01" is
                                    // compared directly. mcc is re-read for each code, so padding
                                    // never carries over between codes.
                                    int pad = simOperator.length() - 3 - mnc.length();
                                    if (pad > 0) {
                                        for (int i = 0; i < pad; i++) {
                                            mcc += "0";
                                        }
                                    }
                    
                                    if (simOperator.equals(mcc + mnc)) {
                                        // match!
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            // The first match builds a new PaymentInfo and returns, so later
                            // countries, prices, profiles and operators are never consulted.
                            if (found) {
                                fortumoPaymentInfo = new PaymentInfo();
                                fortumoPaymentInfo.shortCode = profile.getShortCode();
                                fortumoPaymentInfo.keyword = profile.getKeyword();
                                final String currency = price.getCurrency();
                                // A known symbol goes before the amount: "USD" with "0.99" shows
                                // "$0.99". An unmapped code such as "XYZ" gives "0.99 XYZ".
                                final String format = getCurrencySymbol(currency);
                                if (format != null) {
                                    fortumoPaymentInfo.displayPrice = format + price.getAmount();
                                } else {
                                    fortumoPaymentInfo.displayPrice = price.getAmount() + " " + currency;
                                }

                                final PromotionalText ptext = country.getPromotionalText();
                                if (ptext != null) {
                                    final String text = ptext.getLocal();
                                    if (!TextUtils.isEmpty(text)) {
                                        // Newlines become <br> before Html.fromHtml because HTML
                                        // parsing would otherwise fold them into spaces.
                                        fortumoPaymentInfo.promoText = Html.fromHtml(text.replace("\n", "<br>"));
                                    }
                                }

                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private com.valreVel.store.ScreenshotFragment screenshotFragment = null;
    /**
     * After recreation these are found again by the tags "FeatureList", "Feature" and
     * "FeatureScreenshot", so each may be null until onCreate or a later open creates it.
     */
    com.valreVel.store.FeatureListFragment featureListFragment = null;
    com.valreVel.store.FeatureFragment featureFragment = null;

    /**
     * The feature shown in the detail fragment. It is saved under "Feature", restored in onCreate,
     * and used by navigateBack to rebuild the detail view when leaving screenshots.
     */
    Feature selectedFeature = null;
    com.valreVel.store.util.BillingHelper billingHelper = null;
    /**
     * While false, onResume parks an intent purchase request instead of starting it, and
     * startPurchaseFlow shows the Play Store version dialog.
     */
    boolean setupComplete = false;
    Handler handler = new Handler();
    /**
     * Built in onCreate from the base Pro SKUs, an optional price-specific annual SKU, and each
     * base SKU with the suffixes .5, .10, .20, .25 and .40.
     */
    ArrayList<String> productIds = null;
    /**
     * Maps a SKU to its Play details. filterAndPriceFeatures reads it under its own lock, so any
     * code filling it should lock the same object.
     */
    HashMap<String, com.valreVel.store.util.SkuDetails> priceMap = null;
    /**
     * Base64 of the first account name, set in onPurchaseRequested before sendSmsPurchase puts it
     * into the SMS body.
     */
    private String encodedDeveloperPayload = null;

    // posted after a completed purchase or an SMS payment
    private Runnable resumeRunnable = new PurchaseCheckRunnable(this);
    /**
     * Feature requested through the "com.valreVel.iab" intent. A later successful purchase of
     * this same object finishes the activity.
     */
    private Feature pendingFeature = null;

    /**
     * The purchase in progress. purchaseFeature, purchaseProductId and purchaseSuccess survive
     * recreation through onSaveInstanceState, and onResume consumes purchaseSuccess once.
     */
    Feature purchaseFeature = null;
    String purchaseProductId = null;
    boolean purchaseSuccess = false;
    boolean pendingPurchase = false;
    /**
     * Set once the SMS app has been launched and cleared on the next onResume, which then
     * re-checks purchases.
     */
    private boolean smsSent = false;
    /**
     * Set only by retryPurchaseFlow so that startPurchaseFlow bypasses the homebrew-device check.
     */
    private boolean skipAccountCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();
        setUpNavigationEnabled(true);

        // confirm Pro is not unlocked
        if ("com.valreVel.androidPlayer.store.feature".equals(getIntent().getAction()) && getIntent().hasCategory("pro") && !AudioFocusHelper.isProUnlocked(this)) {
            // Cached features are used first, with the bundled store.json as the fallback. The
            // first feature whose id is "pro" becomes the detail shown instead of the list.
            ArrayList<Feature> features = com.valreVel.store.FeatureStore.getCachedFeatures(context);
            if (features == null) {
                final InputStream featuresStream = openStoreJson();
                if (featuresStream != null) {
                    features = FeatureFetcher.parseStream(featuresStream);
                }
            }

            for (final Feature feature : features) {
                if ("pro".equals(feature.mProductId)) {
                    selectedFeature = feature;
                    break;
                }
            }
        }

        final FragmentManager fm = getSupportFragmentManager();
        // Fragments are added only on a fresh start. After recreation the FragmentManager already
        // holds them, so they are looked up by tag and the saved fields are restored instead.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (selectedFeature != null) {
                if (featureFragment == null) {
                    featureFragment = new com.valreVel.store.FeatureFragment();
                }

                featureFragment.setFeature(selectedFeature);
                transaction.replace(getContentContainerId(), featureFragment, "Feature");
            } else {
                if (featureListFragment == null) {
                    featureListFragment = new com.valreVel.store.FeatureListFragment();
                }
                transaction.replace(getContentContainerId(), featureListFragment, "FeatureList");
            }
            
            transaction.commit();
        } else {
            if (savedInstanceState.containsKey("Feature")) {
                selectedFeature = (Feature)savedInstanceState.getSerializable("Feature");
            }

            if (savedInstanceState.containsKey("FeatureScreenshot")) {
                savedInstanceState.getBoolean("FeatureScreenshot");
            }

            if (savedInstanceState.containsKey("PurchaseProductId")) {
                purchaseProductId = savedInstanceState.getString("PurchaseProductId");
            }

            if (savedInstanceState.containsKey("PurchaseSuccess")) {
                purchaseSuccess = savedInstanceState.getBoolean("PurchaseSuccess");
            }

            if (savedInstanceState.containsKey("PurchaseFeature")) {
                purchaseFeature = (Feature)savedInstanceState.getSerializable("PurchaseFeature");
            }

            screenshotFragment = (com.valreVel.store.ScreenshotFragment) fm.findFragmentByTag("FeatureScreenshot");
            featureListFragment = (com.valreVel.store.FeatureListFragment) fm.findFragmentByTag("FeatureList");
            featureFragment = (com.valreVel.store.FeatureFragment) fm.findFragmentByTag("Feature");
        }

        // The SKU list and price map are rebuilt on every onCreate, whether or not state was
        // restored.
        productIds = new ArrayList<String>();
        priceMap = new HashMap<String, com.valreVel.store.util.SkuDetails>();

        // add SKU's
        productIds.add(PurchaseManager.SKU_PRO_SMS);
        productIds.add(PurchaseManager.SKU_PRO);
        // The annual SKU is added only when the annual feature survives filtering, and then in the
        // price-specific form that getSkuForFeature builds.
        Feature annual = findFeatureById(context, PurchaseManager.SKU_PRO_ANNUAL);
        if (annual != null) {
            productIds.add(getSkuForFeature(annual));
        }

        // discounted items
        productIds.add(PurchaseManager.SKU_PRO_SMS + ".5");
        productIds.add(PurchaseManager.SKU_PRO_SMS + ".10");
        productIds.add(PurchaseManager.SKU_PRO_SMS + ".20");
        productIds.add(PurchaseManager.SKU_PRO_SMS + ".25");
        productIds.add(PurchaseManager.SKU_PRO_SMS + ".40");

        // Each suffix equals the mPercentOff that getSkuForFeature appends for an on-sale feature,
        // so 25 percent off SKU_PRO yields SKU_PRO + ".25". Other percentages produce SKUs that
        // are not in this list.
        productIds.add(PurchaseManager.SKU_PRO + ".5");
        productIds.add(PurchaseManager.SKU_PRO + ".10");
        productIds.add(PurchaseManager.SKU_PRO + ".20");
        productIds.add(PurchaseManager.SKU_PRO + ".25");
        productIds.add(PurchaseManager.SKU_PRO + ".40");

        // create helper instance
        billingHelper = new com.valreVel.store.util.BillingHelper(this, PurchaseManager.LICENSE_KEY);
        billingHelper.enableDebugLogging(false);
        billingHelper.startSetup(new SetupFinishedListener(this, savedInstanceState));

        if (savedInstanceState == null) {
            // report the Pro key purchase once if it was installed after the cutoff
            final long dateinstalled = DeviceUtils.getInstallTime(context, "com.valreVel.androidPlayerProKey");
            // An install time of -1 means no install time is known. Once the
            // AirSyncPurchaseReported preference is true, no further report is sent.
            if (dateinstalled != -1 && dateinstalled > 1377129600L && !com.valreVel.util.PreferenceHelper.getBoolean(context, "AirSyncPurchaseReported", false))
                reportApkPurchaseWithCallback(context, "com.valreVel.androidPlayerProKey", new AirSyncPurchaseCallback(this, context));
        }
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected boolean shouldShowDrawer() {
        return false;
    }

    @Override
    protected void initMenu(Menu menu) {
        super.initMenu(menu);
    }

    @Override
    protected void hideAddFeatureItem(Menu menu) {
        MenuItem addFeature = menu.findItem(R.id.menu_add_features); 
        if (addFeature != null) {
            addFeature.setVisible(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingHelper takes the result when it belongs to its purchase flow; every other result
        // goes to the superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys mirror the ones onCreate reads back. Null or false values are not stored, and
        // onCreate keeps the field defaults for any missing key.
        super.onSaveInstanceState(outState);
        if (selectedFeature != null) {
            outState.putSerializable("Feature", selectedFeature);
        }

        if (screenshotFragment != null && screenshotFragment.isVisible()) {
            outState.putBoolean("FeatureScreenshot", true);
        }

        if (purchaseProductId != null) {
            outState.putString("PurchaseProductId", purchaseProductId);
        }

        if (purchaseSuccess) {
            outState.putBoolean("PurchaseSuccess", purchaseSuccess);
        }

        if (purchaseFeature != null) {
            outState.putSerializable("PurchaseFeature", purchaseFeature);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Play Services are checked on every resume. An error dialog may appear, but the rest of
        // onResume runs regardless of the result.
        checkPlayServices(this);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        final Context context = getApplicationContext();

        // The branches are exclusive and tested in order: an incoming purchase request, a finished
        // Play purchase, a returned SMS hand-off, and then a stale feature cache.
        if ("com.valreVel.iab".equals(action)) {
            // consume the purchase request action
            intent.setAction(Intent.ACTION_MAIN);
            // An empty or unknown product id is ignored. A known one becomes pendingFeature and is
            // bought now, or parked until setup completes.
            final String productId = intent.getStringExtra("product");
            if (!TextUtils.isEmpty(productId)) {
                final Feature feature = findFeatureById(context, productId);
                if (feature != null) {                    
                    pendingFeature = feature;
                    if (setupComplete) {
                        onPurchaseRequested(feature);
                    } else {
                        purchaseFeature = feature;
                        pendingPurchase = true;
                    }
                }
            }
        } else if (purchaseSuccess) {
            purchaseSuccess = false;
            // Only the purchase that came from the intent request closes the store; any other
            // purchase posts the shared check.
            if (pendingFeature == purchaseFeature) {
                finish();
            } else {
                handler.post(resumeRunnable);
            }
        } else if (smsSent) {
            // The flag is cleared before posting, so the check and the product restore run once
            // per SMS hand-off.
            smsSent = false;
            handler.post(resumeRunnable);
            ProductRestoreHelper.restore(context, new ProductQueryCallback(this));
        } else if (!com.valreVel.store.FeatureStore.isCacheValid(context)) {
            handler.post(new ResumeRedirectRunnable(this));
        }
    }

    /**
     * Returns true only for SUCCESS. For the four listed errors it shows the Play Services error
     * dialog with a cancel listener bound to the activity. Any other result returns false without
     * a dialog.
     */
    public static boolean checkPlayServices(Activity activity) {
        boolean supported = false;
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        switch (result) {
            case ConnectionResult.SUCCESS: {
                supported = true;
                break;
            }
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID: {
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, activity, 0);
                dialog.setOnCancelListener(new ErrorDialogCancelListener(activity));
                dialog.show();
                break;
            }
        }

        return supported;
    }

    @Override
    public void onDestroy() {
        // The helper is disposed once and the field set to null, so a later call finds nothing to
        // dispose.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        super.onDestroy();
    }

    @Override
    protected String getNavSection() {
        return "NavStore";
    }

    @Override
    public boolean shouldShowPromo() {
        return false;
    }

    @Override
    public InputStream openStoreJson() {
        InputStream stream;
        try {
            stream = getAssets().open("store.json");
        } catch (Exception e) {
            Log.e("StoreActivity", "error opening features file", e);
            stream = null;
        }

        return stream;
    }

    /**
     * Returns null when nothing is cached. Otherwise it prepares the cached features and filters
     * them with excludeCurrent true, which turns off the SKU_PRO and SKU_PRO_SMS clause in
     * filterFeatures.
     */
    private static ArrayList<Feature> loadAvailableFeatures(Context context) {
        ArrayList<Feature> features = com.valreVel.store.FeatureStore.getCachedFeatures(context);
        if (features == null) {
            return null;
        }

        features = filterFeatures(context, com.valreVel.store.FeatureStore.prepareFeatures(context, features), true);
        return features;
    }

    /**
     * A linear search over the available features by mProductId. It returns null when the cache is
     * empty or no id matches, and productId must not be null because equals is called on it.
     */
    private Feature findFeatureById(Context context, String productId) {
        ArrayList<Feature> features = loadAvailableFeatures(context);
        if (features != null) {
            for (final Feature feature : features) {
                if (productId.equals(feature.mProductId)) {
                    return feature;
                }
            }
        }

        return null;
    }

    /**
     * Returns a new list in the input order. Features with mType other than 0 always pass. An
     * mType 0 feature is dropped when it is already purchased, or when the annual SKU is present
     * while MagicRadioLibrary is unavailable. When excludeCurrent is false, it is also dropped
     * when it is SKU_PRO_SMS with SMS SKUs enabled, or SKU_PRO with them disabled.
     */
    private static ArrayList<Feature> filterFeatures(Context context, ArrayList<Feature> features, boolean excludeCurrent) {
        final boolean smsEnabled = PurchaseManager.isSmsSkuEnabled(context);

        final ArrayList<Feature> filtered = new ArrayList<Feature>();
        for (final Feature feature : features) {
            if (feature.mType == 0 && (PurchaseManager.isPurchased(context, feature.mProductId)
                    || (!excludeCurrent && ((smsEnabled && PurchaseManager.SKU_PRO_SMS.equals(feature.mProductId)) || (!smsEnabled && PurchaseManager.SKU_PRO.equals(feature.mProductId))))
                    || (PurchaseManager.SKU_PRO_ANNUAL.equals(feature.mProductId) && !com.valreVel.androidPlayer.magicradio.MagicRadioLibrary.isAvailable(context)))) {
                continue;
            }

            filtered.add(feature);
        }

        return filtered;
    }

    @Override
    public ArrayList<Feature> filterAndPriceFeatures(ArrayList<Feature> features, boolean initialFilter) {
        final Context context = getApplicationContext();
        final ArrayList<Feature> filtered = filterFeatures(context, features, initialFilter);

        // apply prices and currency
        for (final Feature feature : features) {
            if (feature.mType == 0) {
                final String productId = getSkuForFeature(feature);
                String displayPrice = null;
                if (PurchaseManager.SKU_PRO_SMS.equals(feature.mProductId) && fortumoPaymentInfo != null) {
                    displayPrice = fortumoPaymentInfo.displayPrice;
                } else {
                    // The lookup holds priceMap's lock, so a fill guarded by the same lock cannot
                    // interleave with it.
                    synchronized (priceMap) {
                        if (priceMap.containsKey(productId)) {
                            com.valreVel.store.util.SkuDetails sku = priceMap.get(productId);
                            if (sku != null) {
                                displayPrice = sku.getPrice();
                                if (TextUtils.isEmpty(displayPrice)) {
                                    displayPrice = null;
                                }
                            }
                        }
                    }
                }
                
                if (displayPrice != null) {
                    if (feature.mOnSale) {
                        feature.mPriceOnSaleReadable = displayPrice;
                    } else {
                        feature.mPriceReadable = displayPrice;
                    }
                }
            }
        }

        return filtered;
    }

    @Override
    public boolean openFeature(Feature feature) {
        final Context context = getApplicationContext();
        boolean opened = false;

        // open feature detail
        if (feature.mType == 0) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("Feature") == null) {
                if (featureFragment == null) {
                    featureFragment = new com.valreVel.store.FeatureFragment();
                }

                featureFragment.setFeature(feature);
                selectedFeature = feature;

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(getContentContainerId(), featureFragment, "Feature");
                transaction.commit();

                com.valreVel.helpers.AnalyticsHelper.trackEvent(context, "Store", "ClickedInApp", feature.mProductId, 0L);
                com.valreVel.helpers.AnalyticsHelper.trackPageView(context, "Store-" + feature.mProductId);
                ApiClient.logEvent(context, "Store", "ClickedInApp", feature.mProductId);
            }

            opened = true;
        } else if (feature.mType == 1) {
            com.valreVel.helpers.AnalyticsHelper.trackEvent(context, "Store", "ClickedApp", feature.mPackageName, 0L);
            com.valreVel.helpers.AnalyticsHelper.trackPageView(context, "Store-" + feature.mPackageName);
            ApiClient.logEvent(context, "Store", "ClickedApp", feature.mPackageName);
            com.valreVel.util.PreferenceHelper.putLong(context, "StoreClickedApp-" + feature.mPackageName, System.currentTimeMillis());
        }

        return opened;
    }

    @Override
    public void showScreenshots(Feature feature) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("FeatureScreenshot") == null) {
            if (screenshotFragment == null) {
                screenshotFragment = new com.valreVel.store.ScreenshotFragment();
            }

            screenshotFragment.setScreenshots(feature.mScreenshots);
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(getContentContainerId(), screenshotFragment, "FeatureScreenshot");
            transaction.commit();
        }
    }

    @Override
    public void onPurchaseRequested(Feature feature) {
        purchaseFeature = feature;
        if (PurchaseManager.SKU_PRO_SMS.equals(feature.mProductId) && fortumoPaymentInfo != null) {
            purchaseProductId = feature.mProductId;

            String[] accounts = DeviceUtils.getAccountNames(this);
            if (accounts == null || accounts.length == 0) {
                showMissingAccountDialog();
            } else {
                try {
                    encodedDeveloperPayload = com.valreVel.util.Base64Codec.encodeToString(accounts[0].getBytes("UTF-8"), 2);
                } catch (Exception e) {
                    Log.e("StoreActivity", "encoding error", e);
                    // An encoding failure aborts without sending, leaving purchaseFeature and
                    // purchaseProductId set.
                    return;
                }

                if (fortumoPaymentInfo.promoText == null) {
                    sendSmsPurchase();
                } else {
                    final FortumoDialog dialog = new FortumoDialog();
                    dialog.setDialogType(0).setTitle(R.string.payment).setMessageText(fortumoPaymentInfo.promoText).setPositiveButton(R.string.continue_label);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "FortumoDialog");
                }
            }
        } else {
            purchaseProductId = getSkuForFeature(feature);
            startPurchaseFlow();
        }
    }

    /**
     * Opens the SMS app addressed to the shortcode, with a body of the keyword, the encoded
     * payload and BUY PRO: keyword "K" and payload "P" give "K P BUY PRO". smsSent is set only
     * after startActivity returns, so onResume re-checks only when the app opened.
     */
    final void sendSmsPurchase() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + fortumoPaymentInfo.shortCode));
            intent.putExtra("sms_body", fortumoPaymentInfo.keyword + " " + encodedDeveloperPayload + " BUY PRO");

            startActivity(intent);
            smsSent = true;
        } catch (Exception e) {
            Log.e("StoreActivity", "sms error", e);
        }
    }

    private boolean isAnnualProduct(final String skuId) {
        return PurchaseManager.SKU_PRO_ANNUAL.equals(skuId);
    }

    /**
     * For the annual SKU, the price in cents picks the suffix. mPrice 3.99 formats as "399", which
     * maps to ".annual_2499", while mPrice 4.99 gives ".annual_499". An on-sale feature then gets
     * its percent appended, so mPercentOff 25 adds ".25".
     */
    private String getSkuForFeature(final Feature feature) {
        String skuId = feature.mProductId;
        if (isAnnualProduct(skuId)) {
            // a price of 399 maps to the 2499 SKU
            final String price = String.format("%.0f", feature.mPrice * 100.0);
            skuId += String.format(".annual_%s", "399".equals(price) ? "2499" : price);
        }

        return feature.mOnSale ? skuId + String.format(".%d", feature.mPercentOff) : skuId;
    }

    /**
     * Checks run in order: a homebrew device (unless retrying), a device account, and finished
     * billing setup; each failed check shows its own dialog. Only after all pass does Play billing
     * launch, with the first account name as the developer payload and request code 90009, whose
     * result reaches billingHelper through onActivityResult. Test devices buy SKU_ALTERNATE
     * instead, and an exception is logged and dropped.
     */
    private void startPurchaseFlow() {
        if (!skipAccountCheck && DeviceUtils.isHomebrewDevice(this)) {
            showHomebrewDialog();
        } else {
            String[] accounts = DeviceUtils.getAccountNames(this);
            if (accounts == null || accounts.length == 0) {
                showMissingAccountDialog();
            } else if (!setupComplete) {
                showPlayStoreVersionDialog();
            } else {
                final String developerPayload = accounts[0];

                String productId = purchaseProductId;
                if (DeviceUtils.isTestDevice(this)) {
                    productId = PurchaseManager.SKU_ALTERNATE;
                }

                try {
                    // The subscription choice tests Purchase.parseSku's result against
                    // SKU_PRO_ANNUAL rather than the raw productId.
                    final String requestedSku = Purchase.parseSku(productId);
                    if (isAnnualProduct(requestedSku)) {
                        billingHelper.launchSubscriptionPurchaseFlow(this, productId, 90009, purchaseListener, developerPayload);
                    } else {
                        billingHelper.launchPurchaseFlow(this, productId, 90009, purchaseListener, developerPayload);
                    }
                } catch (Exception e) {
                    Log.d("StoreActivity", "error launching purchase flow", e);
                }
            }
        }
    }

    /**
     * Both listeners are created with the instance and shared by every purchase flow this activity
     * launches.
     */
    InventoryListener inventoryListener = new StoreInventoryListener(this);

    PurchaseFinishedListener purchaseListener = new StorePurchaseListener(this);

    /**
     * A purchase is valid only with a non-empty developer payload and a purchase time strictly
     * after proPurchaseCutoff. A purchase made exactly at the cutoff fails Date.after.
     */
    public static boolean isPurchaseValid(final Purchase purchase) {
        if (TextUtils.isEmpty(purchase.getDeveloperPayload())) {
            return false;
        }

        final Date orderDate = new Date(purchase.getPurchaseTime());
        return orderDate.after(proPurchaseCutoff);
    }

    public static void reportPurchase(Context context, final Purchase purchase) {
        reportPurchaseWithCallback(context, purchase, null);
    }

    /**
     * Skips invalid purchases silently. Otherwise it posts the package, product, order, token and
     * payload, form-encoded, to payments/purchase/ plus the SKU. A Handler is created only when a
     * runnable is given, and it binds to the calling thread's Looper, so that thread must have
     * one.
     */
    public static void reportPurchaseWithCallback(Context context, final Purchase purchase, final Runnable runnable) {
        if (!isPurchaseValid(purchase)) {
            return;
        }

        final Handler handler = runnable != null ? new Handler() : null;
        final String sku = purchase.getSku();
        final HashMultimap<String, String> parameters = HashMultimap.create();
        parameters.put("package_name", context.getPackageName());
        parameters.put("product_id", purchase.getProductId());
        parameters.put("order_id", purchase.getOrderId());
        parameters.put("purchase_token", purchase.getToken());
        parameters.put("developer_payload", purchase.getDeveloperPayload());

        final String entity = ApiClient.encodeParameters(parameters);
        final ApiClient client = new ApiClient(context, "https://api.example/api/v1/");
        client.post("payments/purchase/" + sku, null, "application/x-www-form-urlencoded", entity, new PurchaseReportCallback(sku, handler, runnable));
    }

    public static void reportApkPurchase(Context context, final String packageName) {
        reportApkPurchaseWithCallback(context, packageName, null);
    }

    /**
     * Needs a device account: with none it logs and returns without sending anything or running
     * the callback. Otherwise it posts the package name and the first account name to
     * payments/purchase/apk.
     */
    public static void reportApkPurchaseWithCallback(Context context, final String packageName, final Runnable runnable) {
        final String[] accounts = DeviceUtils.getAccountNames(context);
        if (accounts == null || accounts.length == 0) {
            Log.e("StoreActivity", "device has no email account");
            return;
        }

        final Handler handler = runnable != null ? new Handler() : null;
        final HashMultimap<String, String> parameters = HashMultimap.create();
        parameters.put("package_name", packageName);
        parameters.put("developer_payload", accounts[0]);

        final String entity = ApiClient.encodeParameters(parameters);
        final ApiClient client = new ApiClient(context, "https://api.example/api/v1/");
        client.post("payments/purchase/apk", null, "application/x-www-form-urlencoded", entity, new ApkPurchaseReportCallback(context, handler, runnable));
    }

    /**
     * skipAccountCheck is not cleared here, so later purchase flows in this instance also skip the
     * homebrew check.
     */
    final void retryPurchaseFlow() {
        skipAccountCheck = true;
        startPurchaseFlow();
    }

    /**
     * Each show*Dialog method builds a cancelable dialog of type 1 with one positive button and
     * shows it under a fixed tag.
     */
    private void showHomebrewDialog() {
        final HomebrewDialog dialog = new HomebrewDialog();
        dialog.setDialogType(1).setTitle(R.string.homebrew_title).setMessage(R.string.homebrew_message).setPositiveButton(R.string.homebrew_accept);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "MadDroidDialog");
    }

    private void showMissingAccountDialog() {
        final MissingAccountDialog dialog = new MissingAccountDialog();
        dialog.setDialogType(1).setTitle(R.string.google_account_title).setMessage(R.string.google_account_message).setPositiveButton(R.string.create_account_button);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "MissingAccountDialog");
    }

    private void showPlayStoreVersionDialog() {
        com.valreVel.app.AlertDialogFragment dialog = new com.valreVel.app.AlertDialogFragment();
        dialog.setDialogType(1).setTitle(R.string.android_market_error_title).setMessage(R.string.android_market_error_message).setPositiveButton(R.string.button_ok);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "PlayStoreVersionDialog");
    }

    @Override
    public void navigateBack() {
        if (screenshotFragment != null && screenshotFragment.isVisible()) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("Feature") == null) {
                if (featureFragment == null) {
                    featureFragment = new com.valreVel.store.FeatureFragment();
                }

                featureFragment.setFeature(selectedFeature);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(getContentContainerId(), featureFragment, "Feature");
                transaction.commit();
            }
        } else if (featureFragment != null && featureFragment.isVisible() && !"com.valreVel.androidPlayer.store.feature".equals(getIntent().getAction())) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("FeatureList") == null) {
                if (featureListFragment == null) {
                    featureListFragment = new com.valreVel.store.FeatureListFragment();
                }

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(getContentContainerId(), featureListFragment, "FeatureList");
                transaction.commit();
                // selectedFeature is cleared only when leaving the detail view, so a return from
                // screenshots to the detail view still has it.
                selectedFeature = null;
            }
        } else {
            super.navigateBack();
        }
    }

    /**
     * True only when the SIM country ISO, upper-cased, is in the fixed list. A missing telephony
     * service or an empty ISO gives false, and the list is built again on each call.
     */
    static boolean isFortumoCountry(Context context) {
        final ArrayList<String> fortumoIso639 = new ArrayList<String>();
        fortumoIso639.add("AL");
        fortumoIso639.add("AZ");
        fortumoIso639.add("BY");
        fortumoIso639.add("BA");
        fortumoIso639.add("BR");
        fortumoIso639.add("BG");
        fortumoIso639.add("CL");
        fortumoIso639.add("CO");
        fortumoIso639.add("CR");
        fortumoIso639.add("HR");
        fortumoIso639.add("CY");
        fortumoIso639.add("CZ");
        fortumoIso639.add("EC");
        fortumoIso639.add("EG");
        fortumoIso639.add("EE");
        fortumoIso639.add("GR");
        fortumoIso639.add("HK");
        fortumoIso639.add("HU");
        fortumoIso639.add("IN");
        fortumoIso639.add("ID");
        fortumoIso639.add("JO");
        fortumoIso639.add("KZ");
        fortumoIso639.add("KV");
        fortumoIso639.add("KW");
        fortumoIso639.add("LV");
        fortumoIso639.add("LT");
        fortumoIso639.add("MK");
        fortumoIso639.add("MY");
        fortumoIso639.add("MX");
        fortumoIso639.add("ME");
        fortumoIso639.add("MA");
        fortumoIso639.add("NG");
        fortumoIso639.add("PA");
        fortumoIso639.add("PL");
        fortumoIso639.add("QA");
        fortumoIso639.add("RO");
        fortumoIso639.add("RU");
        fortumoIso639.add("SA");
        fortumoIso639.add("RS");
        fortumoIso639.add("SK");
        fortumoIso639.add("SI");
        fortumoIso639.add("ZA");
        fortumoIso639.add("TW");
        fortumoIso639.add("TH");
        fortumoIso639.add("TR");
        fortumoIso639.add("UA");
        fortumoIso639.add("AE");
        fortumoIso639.add("UY");
        fortumoIso639.add("VE");
        fortumoIso639.add("VN");

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        if (tm == null) {
            return false;
        }

        final String simCountry = tm.getSimCountryIso();
        if (TextUtils.isEmpty(simCountry)) {
            return false;
        }

        // Upper-casing makes the lookup ignore case, so "pl" matches "PL".
        return fortumoIso639.contains(simCountry.toUpperCase());
    }

    /**
     * Maps a three-letter currency code to the symbol placed before the amount. It returns null
     * for an unmapped or null code, and the caller then shows the amount followed by the code.
     */
    private static String getCurrencySymbol(String currency) {
        final HashMap<String, String> currencySymbolMap = new HashMap<String, String>();
        currencySymbolMap.put("ALL", "Lek");
        currencySymbolMap.put("AZN", "\u043c\u0430\u043d");
        currencySymbolMap.put("BYR", "p.");
        currencySymbolMap.put("BAM", "KM");
        currencySymbolMap.put("BRL", "R$");
        currencySymbolMap.put("BGN", "\u043b\u0432");
        currencySymbolMap.put("CLP", "$");
        currencySymbolMap.put("COP", "$");
        currencySymbolMap.put("CRC", "\u20a1");
        currencySymbolMap.put("HRK", "kn");
        currencySymbolMap.put("EUR", "\u20ac");
        currencySymbolMap.put("CZK", "K\u010d");
        currencySymbolMap.put("USD", "$");
        currencySymbolMap.put("EGP", "\u00a3");
        currencySymbolMap.put("HKD", "$");
        currencySymbolMap.put("HUF", "Ft");
        currencySymbolMap.put("INR", "\u20b9");
        currencySymbolMap.put("IDR", "Rp");
        currencySymbolMap.put("JOD", "\u062f.\u0627");
        currencySymbolMap.put("KZT", "\u043b\u0432");
        currencySymbolMap.put("KWD", "\u062f.\u0643");
        currencySymbolMap.put("LTL", "Lt");
        currencySymbolMap.put("MKD", "\u0434\u0435\u043d");
        currencySymbolMap.put("MYR", "RM");
        currencySymbolMap.put("MXN", "$");
        currencySymbolMap.put("MAD", "\u062f.\u0645.");
        currencySymbolMap.put("NGN", "\u20a6");
        currencySymbolMap.put("PLN", "z\u0142");
        currencySymbolMap.put("QAR", "\ufdfc");
        currencySymbolMap.put("RUB", "\u0440\u0443\u0431");
        currencySymbolMap.put("SAR", "\ufdfc");
        currencySymbolMap.put("RSD", "\u0414\u0438\u043d.");
        currencySymbolMap.put("ZAR", "R");
        currencySymbolMap.put("TWD", "NT$");
        currencySymbolMap.put("THB", "\u0e3f");
        currencySymbolMap.put("TRY", "\u20a4");
        currencySymbolMap.put("UAH", "\u20b4");
        currencySymbolMap.put("AED", "\u062f.\u0625");
        currencySymbolMap.put("UYU", "$U");
        currencySymbolMap.put("VEF", "Bs");
        currencySymbolMap.put("VND", "\u20ab");

        return currencySymbolMap.get(currency);
    }
}
