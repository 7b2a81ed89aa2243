/*
 * Runs the first-launch onboarding as a two-page horizontal pager: a Google sign-in page and a
 * cloud-storage page, each with a FirstLaunchDrawable background that follows its own vertical
 * scroll. All buttons go through handleClick, which either skips ahead or starts Google, Dropbox
 * or OneDrive sign-in. Google and OneDrive results arrive in onActivityResult under separate
 * request codes. Dropbox is picked up in onResume through the dropboxAuthPending flag that is set
 * before its external flow. Skipping and a successful OneDrive or Dropbox link end in
 * openMainScreen, which stores the preference read by isFirstLaunch and finishes this activity.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.valreVel.androidPlayer.R
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.OneDriveClient
import com.valreVel.util.PrefUtils
import com.valreVel.widget.DTHorizontalScrollView
import com.valreVel.widget.DTScrollView
import com.dropbox.core.android.Auth
import com.google.firebase.auth.FirebaseAuth

class FirstLaunchActivity : BaseActivity() {
    /**
     * Users cannot drag this pager, because onScrollTouch consumes every touch, so it only changes
     * page when startBackgroundAnimations calls scrollToNextPage.
     */
    var scrollView: DTHorizontalScrollView? = null
    /**
     * The Google page background is created with index 0 and started in onCreate. cloudBackground
     * uses index 1 and starts only when startBackgroundAnimations switches pages, which also stops
     * this one.
     */
    var googleBackground: FirstLaunchDrawable? = null
    var cloudBackground: FirstLaunchDrawable? = null
    /**
     * Set just before the Dropbox flow leaves the app, and cleared in onResume or when launching
     * it throws, so the credential check runs once per attempt rather than on every resume.
     */
    var dropboxAuthPending: Boolean = false

    /**
     * One listener serves all five buttons registered in onCreate, and handleClick chooses the
     * action by view id.
     */
    val clickListener = View.OnClickListener { view -> handleClick(this, view) }

    /**
     * This is also called directly from onCreate when App.adsDisabled is set. It moves on only
     * when all three PremiumUtils checks pass and a Firebase user is signed in: straight to the
     * main screen if any cloud is linked, otherwise to the cloud-storage page.
     */
    override fun onPurchasesHandled() {
        super.onPurchasesHandled()
        val context: Context = applicationContext
        if (PremiumUtils.isTestFlagSet(context) && PremiumUtils.shouldShowEuroOffer(context)
            && PremiumUtils.hasTwistpass(context)) {
            if (FirebaseAuth.getInstance().currentUser != null) {
                if (SettingsUtils.isAnyCloudLinked(context)) {
                    openMainScreen()
                } else {
                    startBackgroundAnimations()
                }
            }
        }
    }

    /**
     * The Google sign-in result is acted on whatever its resultCode. When ads are restricted it
     * goes to the main screen only if a cloud is linked, otherwise on to the cloud page. OneDrive
     * advances only on RESULT_OK, so a cancelled login leaves the user on the page. Other request
     * codes are just logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context: Context = applicationContext
        when (requestCode) {
            REQUEST_GOOGLE_SIGN_IN -> {
                if (PremiumUtils.isAdsRestricted(context)) {
                    if (SettingsUtils.isAnyCloudLinked(context)) {
                        openMainScreen()
                    } else {
                        startBackgroundAnimations()
                    }
                } else {
                    openMainScreen()
                }
                return
            }
            REQUEST_ONEDRIVE_LOGIN -> {
                if (resultCode == Activity.RESULT_OK) {
                    openMainScreen()
                }
                return
            }
        }
        Log.d(TAG, "unhandled requestCode=$requestCode")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.first_launch)

        scrollView = findViewById<View>(R.id.scroll_view) as DTHorizontalScrollView
        scrollView!!.setOnTouchListener { view, ev -> onScrollTouch(view, ev) }

        // Creating the drawables can throw OutOfMemoryError. It is caught so the screen still
        // opens, minus whichever backgrounds did not load.
        try {
            googleBackground = FirstLaunchDrawable(applicationContext, 0)
            val googleScrollView = findViewById<View>(R.id.google) as DTScrollView
            googleScrollView.background = googleBackground
            googleScrollView.setOnScrollListener { _, scrollY, _, _ -> onGoogleScrolled(this, scrollY) }
            googleBackground!!.start()
            cloudBackground = FirstLaunchDrawable(applicationContext, 1)
            val cloudScrollView = findViewById<View>(R.id.cloudstorage) as DTScrollView
            cloudScrollView.background = cloudBackground
            cloudScrollView.setOnScrollListener { _, scrollY, _, _ -> onCloudScrolled(this, scrollY) }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "out of memory loading cloud background", e)
        }

        val buttons = intArrayOf(R.id.google_login, R.id.google_skip, R.id.dropbox_login, R.id.onedrive_login, R.id.cloudstorage_skip)
        for (button in buttons) {
            findViewById<View>(button)!!.setOnClickListener(clickListener)
        }

        // With ads disabled the purchase-dependent check runs at once. Otherwise ad fill is
        // switched on with the 30-day interval, but only when ads are allowed.
        if (App.adsDisabled) {
            onPurchasesHandled()
        } else {
            if (PremiumUtils.isAdsAllowed(applicationContext)) {
                PremiumUtils.setAdFill(applicationContext, true, PROMPT_INTERVAL_MS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This is the return from the Dropbox authorization. The flag is cleared first so later
        // resumes skip this block.
        if (dropboxAuthPending) {
            dropboxAuthPending = false

            val authStateKotlin = Auth.Companion

            val accessToken = authStateKotlin.getUid()
            val credential = authStateKotlin.getDbxCredential()
            // Both the getUid value and the credential must be present. After a cancel nothing is
            // stored and the user stays on the cloud page to try again.
            if (!TextUtils.isEmpty(accessToken) && credential != null) {
                SettingsUtils.storeDropboxCredential(applicationContext, accessToken, credential)
                // Before leaving, a Dropbox scan is queued with the default import flags so the
                // library starts filling from the new link.
                MediaLibraryService.Companion.startCloudScan(applicationContext, NGMediaStore.SourceType.Dropbox, MediaLibraryService.Companion.defaultImportFlags)
                openMainScreen()
            }
        }
    }

    //open the main screen, or the store when upgrading
    fun openMainScreen(upgrade: Boolean = false) {
        val context = applicationContext

        // Once this is stored, isFirstLaunch returns false from then on.
        PrefUtils.setBooleanPref(context, PREF_KEY_DISPLAYED, true)

        val intent = Intent(context, if (upgrade) StoreActivity::class.java else HomeActivity::class.java)
        if (upgrade) {
            intent.putExtra(StoreActivity.getRootExtraKey(), true)
        }
        startActivity(intent)

        // Finishing takes onboarding off the back stack, so Back from Home or the store does not
        // return here.
        finish()
    }

    fun startGoogleLogin() {
        startActivityForResult(Intent(applicationContext, GoogleSignInActivity::class.java), REQUEST_GOOGLE_SIGN_IN)
    }

    private fun startDropboxLogin() {
        try {
            // The flag goes up before the call so that onResume, which runs when the user comes
            // back from authorizing, knows to look for a credential.
            dropboxAuthPending = true
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY")
        } catch (e: Exception) {
            Log.e(TAG, "dropbox auth error", e)
            dropboxAuthPending = false
        }
    }

    fun startOneDriveLogin() {
        // The outcome comes back to onActivityResult under REQUEST_ONEDRIVE_LOGIN.
        OneDriveClient.startAuth(this, MediaLibraryService.Companion.defaultImportFlags, REQUEST_ONEDRIVE_LOGIN)
    }

    /**
     * Hands the animation over to the cloud page and pages there in code, since the user cannot
     * swipe.
     */
    fun startBackgroundAnimations() {
        cloudBackground!!.start()
        googleBackground!!.stop()
        scrollView!!.scrollToNextPage()
    }

    companion object {
        private const val TAG = "FirstLaunchActivity"

        /**
         * This is 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000. That is above
         * Int.MAX_VALUE, so the first factor is a Long to keep the product from overflowing.
         */
        private const val PROMPT_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000

        /**
         * A missing preference defaults to false, so a fresh install counts as a first launch
         * until openMainScreen stores PREF_KEY_DISPLAYED.
         */
        fun isFirstLaunch(context: Context): Boolean {
            return !PrefUtils.getCachedBoolean(context, PREF_KEY_DISPLAYED, false)
        }

        private const val PREF_KEY_DISPLAYED = "FirstLaunchDisplayed"

        /**
         * These two codes tell the sign-in results apart in onActivityResult.
         */
        private const val REQUEST_GOOGLE_SIGN_IN = 1024
        private const val REQUEST_ONEDRIVE_LOGIN = 1025

        /**
         * Both skip buttons leave onboarding without linking anything, and any other id does
         * nothing.
         */
        fun handleClick(activity: FirstLaunchActivity, view: View) {
            when (view.id) {
                R.id.google_skip, R.id.cloudstorage_skip -> {
                    activity.openMainScreen()
                }
                R.id.google_login -> activity.startGoogleLogin()
                R.id.onedrive_login -> activity.startOneDriveLogin()
                R.id.dropbox_login -> activity.startDropboxLogin()
            }
        }

        //consume touches so the user can't scroll between the pages
        fun onScrollTouch(view: View, ev: MotionEvent): Boolean {
            return true
        }

        //move the background along with the scroll position
        fun onGoogleScrolled(activity: FirstLaunchActivity, scrollY: Int) {
            // The scroll is negated: scrolling down 120 px passes -120 to setOffset.
            activity.googleBackground!!.setOffset(-scrollY)
        }

        //move the background along with the scroll position
        fun onCloudScrolled(activity: FirstLaunchActivity, scrollY: Int) {
            activity.cloudBackground!!.setOffset(-scrollY)
        }
    }
}
