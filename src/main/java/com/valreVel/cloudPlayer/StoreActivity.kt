/*
 * Runs the store screen: it hosts a FeaturesFragment, gives it a JSON feature list from the app
 * assets, and filters and prices those features using purchase state and billing product details.
 * onCreate must fill productIds and create the empty productDetailsById map before anything else
 * reads them. onBillingReady queries in-app details for those ids, and updateProductDetails stores
 * the results and calls scheduleReload on the fragment. processFeatures filters the list through
 * buildFeatureList and writes formatted prices onto type-0 features. After purchases are handled
 * the screen either reloads or finishes, and finish opens HomeActivity first when the root extra
 * is set.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.valreVel.androidPlayer.R
import com.valreVel.store.Feature
import com.valreVel.store.FeaturesFragment
import com.valreVel.util.PrefUtils
import java.io.InputStream
import java.util.Locale

class StoreActivity : BaseActivity(), FeaturesFragment.Callback {
  /**
   * Stays null until onCreate finds or adds the fragment, so the safe calls to scheduleReload do
   * nothing before then.
   */
  private var featuresFragment: FeaturesFragment? = null
  private lateinit var productIds: ArrayList<String>
  /**
   * Keyed by the productId the billing library returns, while processFeatures looks entries up
   * with getProductKey, so a sale feature gets a price only if a product with the suffixed id was
   * returned.
   */
  private lateinit var productDetailsById: HashMap<String, ProductDetails>

  /**
   * Type 0 starts an in-app query and type 2 a subscription query, both by the same key, and
   * returns true; every other type returns false.
   */
  override fun shouldInterceptFeature(feature: Feature): Boolean {
    val key: String = getProductKey(feature)
    when(feature.mType) {
      0 -> queryInAppProduct(key)
      2 -> {
        queryProductById(key, BillingClient.ProductType.SUBS)
      }
      else -> return false
    }
    return true
  }

  /**
   * The package name fills the %s, so an app whose package is p reads "store/p-tp.json" when the
   * euro offer applies and "store/p.json" otherwise; any failure is logged and returns null.
   */
  override fun getInputStream(): InputStream? {
    return try {
      val filename = if (PremiumUtils.shouldShowEuroOffer(applicationContext)) {
        "store/%s-tp.json"
      } else {
        "store/%s.json"
      }
      assets.open(String.format(filename, applicationContext.packageName))
    } catch (e: Exception) {
      Log.e(TAG, "error opening features file", e)
      null
    }
  }

  /**
   * Only in-app ids are requested here, so subscription features never get prices from this map.
   */
  override fun onBillingReady() {
    queryProductDetails(productIds, BillingClient.ProductType.INAPP) { billingResult, list ->
      updateProductDetails(billingResult, list)
    }
  }

  override fun processFeatures(
    features: ArrayList<Feature>,
    fromServer: Boolean
  ): ArrayList<Feature> {
    val filteredFeatures = buildFeatureList(applicationContext, features, fromServer)
    // Walks the unfiltered input, but buildFeatureList adds the same Feature objects to its
    // result, so returned entries carry the prices set here.
    for (feature in features) {
      if (0 != feature.mType) {
        continue
      }
      val key = getProductKey(feature)
      var price: String? = null
      if (productDetailsById.containsKey(key)) {
        val productDetails = productDetailsById[key]
        val oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails? =
          productDetails?.oneTimePurchaseOfferDetails
        if (oneTimePurchaseOfferDetails != null) {
          val formattedPrice: String? = oneTimePurchaseOfferDetails.formattedPrice
          // An empty formatted price leaves price null, so the feature keeps whatever readable
          // price it already had.
          if (!TextUtils.isEmpty(formattedPrice)) {
            price = formattedPrice
          }
        }
      }
      if (price != null) {
        if (feature.mOnSale) {
          feature.mPriceOnSaleReadable = price
        } else {
          feature.mPriceReadable = price
        }
      }
    }
    return filteredFeatures
  }

  override fun getTitleResId(): Int {
    return if (App.isClassicPlayer) R.string.add_features else R.string.upgrade_cloudplayer
  }

  public override fun onPurchasesHandled() {
    super.onPurchasesHandled()
    // The store reloads in classic mode, without the test flag, or when the regional prompt
    // applies; only a non-classic build with the test flag set and no regional prompt closes the
    // screen.
    if (App.isClassicPlayer || !PremiumUtils.isTestFlagSet(applicationContext)
      || PremiumUtils.shouldShowRegionalPrompt(applicationContext)) {
      featuresFragment?.scheduleReload()
    } else {
      finish()
    }
  }

  override fun finish() {
    // Starts HomeActivity before finishing only when the caller passed the "Root" extra as true.
    if (intent.getBooleanExtra(ROOT_EXTRA, false)) {
      startActivity(Intent(applicationContext, HomeActivity::class.java))
    }
    super.finish()
  }

  private fun updateProductDetails(result: BillingResult, productDetailsList: List<ProductDetails>) {
    // A later result with the same product id replaces the earlier one.
    for (productDetails in productDetailsList) {
      productDetailsById[productDetails.productId] = productDetails
    }
    featuresFragment?.scheduleReload()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    productDetailsById = HashMap()
    productIds = ArrayList()
    if (App.isClassicPlayer) {
      productIds.add("pro")
      productIds.add("pro_upgrade")
      productIds.add("chromecast")
      productIds.add("loudness_normalization")
    } else {
      productIds.add("cloudplayer_platinum")
    }
    val fm = supportFragmentManager
    // After recreation the fragment manager already holds the fragment, so it is looked up by tag
    // instead of adding a second copy.
    if (savedInstanceState != null) {
      featuresFragment = fm.findFragmentByTag(FEATURES_FRAGMENT_TAG) as FeaturesFragment?
    }
    if (null == featuresFragment) {
      featuresFragment = FeaturesFragment()
      fm.beginTransaction()
        .add(R.id.main_container, featuresFragment!!, FEATURES_FRAGMENT_TAG)
        .commit()
    }
    // Clear news pref.
    PrefUtils.setBooleanPref(applicationContext, NEWS_PREF_KEY, false)
  }

  /**
   * A feature "pro" on sale with mPercentOff 30 yields "pro.30"; Locale.US keeps the digits ASCII
   * whatever the device locale is.
   */
  private fun getProductKey(feature: Feature): String {
    var key: String? = feature.mProductId
    if (feature.mOnSale) {
      key += String.format(Locale.US, ".%d", feature.mPercentOff)
    }
    return key!!
  }

  companion object {
    private const val TAG = "StoreActivity"
    private const val ROOT_EXTRA = "Root"
    private const val FEATURES_FRAGMENT_TAG = "FeaturesFragment"
    private const val NEWS_PREF_KEY = "StoreNews"

    /**
     * Lets other screens put the boolean extra that finish checks.
     */
    fun getRootExtraKey(): String {
      return ROOT_EXTRA
    }

    /**
     * Marks each feature's mPurchased and drops features that do not apply to the owned purchases;
     * the classic and CloudPlayer builds use separate rules.
     */
    private fun buildFeatureList(
      context: Context,
      features: ArrayList<Feature>,
      fromServer: Boolean
    ): ArrayList<Feature> {
      val filteredList = ArrayList<Feature>()
      if (App.isClassicPlayer) {
        val hasAirSync = PremiumUtils.hasPurchaseForSkuArray(context, PremiumUtils.AIRSYNC_SKUS)
          || PremiumUtils.hasAirSyncLicense(context)
        val proPurchaseTime: Long? =
          PremiumUtils.getPurchaseTimeForSkuArray(context, PremiumUtils.PRO_SKUS)
        val hasPro = proPurchaseTime != null
        val proUpgradePurchaseTime: Long? = PremiumUtils.getPurchaseTimeForSku(context, "pro_upgrade")
        val hasProUpgrade = proUpgradePurchaseTime != null
        val hasMusicAndPodcast =
          PremiumUtils.hasPurchaseForSkuArray(context, PremiumUtils.MUSIC_AND_PODCAST_SKUS)
        // With nothing owned, showProUpgrade is false and showPro true; owning only an AirSync
        // item without pro flips both, so "pro_upgrade" is listed and "pro" is hidden.
        val showProUpgrade = hasProUpgrade || (!hasPro && (hasAirSync || hasMusicAndPodcast))
        val showPro = hasPro || !showProUpgrade
        val hasChromecast = PremiumUtils.hasPurchaseForSku(context, "chromecast")
        val chromecastPurchaseDate = 1470009600000L // August 1, 2016
        // Shown if owned, or if a pro or pro_upgrade purchase time is earlier than the cutoff;
        // with no pro purchases both times are null and the item stays hidden unless owned.
        val showChromecast = hasChromecast || !((proPurchaseTime == null || proPurchaseTime >= chromecastPurchaseDate)
          && (proUpgradePurchaseTime == null || proUpgradePurchaseTime >= chromecastPurchaseDate))
        val hasLoudnessNormalization = PremiumUtils.hasPurchaseForSku(context, "loudness_normalization")
        val loudnessNormalizationPurchaseDate = 1505347200000L // September 14, 2017
        val showLoudnessNormalization = hasLoudnessNormalization || !((proPurchaseTime == null || proPurchaseTime >= loudnessNormalizationPurchaseDate)
          && (proUpgradePurchaseTime == null || proUpgradePurchaseTime >= loudnessNormalizationPurchaseDate))
        for (feature in features) {
          when (feature.mType) {
            0 -> {
              // hide in-app products that don't apply to the current purchases
              if (("pro" == feature.mProductId && !showPro) ||
                ("pro_upgrade" == feature.mProductId && !showProUpgrade) ||
                ("chromecast" == feature.mProductId && !showChromecast) ||
                ("loudness_normalization" == feature.mProductId
                    && !showLoudnessNormalization)) {
                continue
              }
              // "pro" and "pro_upgrade" count as bought through the array and time checks above,
              // and every product also through its own sku check.
              feature.mPurchased = ("pro" == feature.mProductId
                &&  hasPro) || (
                "pro_upgrade" == feature.mProductId
                  && hasProUpgrade) || PremiumUtils.hasPurchaseForSku(context, feature.mProductId)
            }
            // Only the feature with this package name is affected; other type-1 features pass
            // through unchanged.
            1 -> {
              if ("com.valreVel.androidPlayerProKey" == feature.mPackageName) {
                // Owning pro or pro_upgrade removes this entry, otherwise it shows as bought when
                // AirSync is owned.
                if (hasPro || hasProUpgrade) {
                  continue
                } else {
                  feature.mPurchased = hasAirSync
                }
              }
            }
            2 -> {
              feature.mPurchased = PremiumUtils.hasPurchaseForSku(context, feature.mProductId)
              // An unowned first entry of TWISTPASS_SKUS is listed only while the regional prompt
              // applies.
              if (PremiumUtils.TWISTPASS_SKUS[0] == feature.mProductId && !feature.mPurchased) {
                if (!PremiumUtils.shouldShowRegionalPrompt(context)) {
                  continue
                }
              }
            }
          }
          // Types other than 0, 1 and 2 reach here untouched.
          filteredList.add(feature)
        }
      } else { // CloudPlayer
        for (feature in features) {
          if (feature.mType == 0 || feature.mType == 2) {
            // Platinum also counts as bought when the test flag is set.
            feature.mPurchased =
              ("cloudplayer_platinum" == feature.mProductId && PremiumUtils.isTestFlagSet(context))
                || PremiumUtils.hasPurchaseForSku(context, feature.mProductId)
            if (PremiumUtils.TWISTPASS_SKUS[0] == feature.mProductId
                || PremiumUtils.TWISTPASS_SKUS[1] == feature.mProductId) {
              // For either TWISTPASS sku this overrides the value just computed.
              feature.mPurchased = PremiumUtils.hasTwistpass(context)
            }
            if (PremiumUtils.TWISTPASS_SKUS[0] == feature.mProductId && !feature.mPurchased) {
              // In this build the unowned first sku also stays listed when the euro offer applies.
              if (!PremiumUtils.shouldShowRegionalPrompt(context)
                && !PremiumUtils.shouldShowEuroOffer(context)) {
                continue
              }
            }
          }
          filteredList.add(feature)
        }
      }
      return filteredList
    }

    fun shouldShowNews(context: Context): Boolean {
      // While the key is absent, news is shown and the key stored as true only without a TWISTPASS
      // and with the regional prompt; otherwise nothing is stored, so the check runs again next
      // time.
      if (!PrefUtils.existsInCacheOrPrefs(context, NEWS_PREF_KEY)) {
        if (!PremiumUtils.hasTwistpass(context) && PremiumUtils.shouldShowRegionalPrompt(context)) {
          PrefUtils.setBooleanPref(context, NEWS_PREF_KEY, true)
          return true
        }
        return false
      }
      // Once stored, the cached value holds until onCreate sets it to false.
      return PrefUtils.getCachedBoolean(context, NEWS_PREF_KEY, false)
    }

    /**
     * Starts the store without the root extra, so finish does not open HomeActivity.
     */
    fun launch(a: Activity) {
      val intent = Intent(a.applicationContext, StoreActivity::class.java)
      a.startActivity(intent)
    }
  }
}
