/*
 * Common base for the player's activities. It logs each lifecycle step, counts live activities in
 * ValreVelApplication and tracks a page view on creation. It also reapplies orientation when the
 * portrait-lock setting changes, tells the application whether an activity is in the foreground,
 * and drives NFC sharing when the device supports it. Each lifecycle override calls a static
 * onBase hook that takes the activity as a parameter. A synchronized name-to-object table stores
 * values on the activity and is replaced with an empty one on create, start and restart.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;

import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.util.NfcHelper;
import com.valreVel.util.SystemUtils;

import java.util.Hashtable;

public abstract class BaseActivity extends Activity implements BaseActivityInterface {
    /**
     * Checked once when the class loads; without NFC support, mNfc stays null and every NFC call
     * is skipped.
     */
    private static boolean nfcEnabled = SystemUtils.supportsNfc();

    private Hashtable<String, Object> mVariables;
    /**
     * Holds the last applied portrait-lock setting. It starts false, so the first resume with the
     * lock on resets the orientation.
     */
    private boolean portraitLock = false;
    NfcHelper mNfc = null;

    protected final String getTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(getTag(), "Nfc, ON NEW INTENT: " + intent);
        if (mNfc != null)
            mNfc.maybeStartSharing(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getTag(), "ONCREATE");
        // Paired with the decrement in onDestroy.
        ++ValreVelApplication.sActivityCount;
        SystemUtils.showHeapInfo();

        // Hashtable rejects null names and values, so passing either to setVariable throws.
        mVariables = new Hashtable<String, Object>();

        super.onCreate(savedInstanceState);

        if (nfcEnabled) {
            mNfc = new NfcHelper(this);
        }

        onBaseCreate(this, savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onStart() {
        Log.d(getTag(), "ONSTART");

        // Values stored before a stop don't survive it, since onRestart and onStart each install a
        // fresh table.
        mVariables = new Hashtable<String, Object>();

        super.onStart();

        onBaseStart(this);
    }

    @Override
    protected void onRestart() {
        Log.d(getTag(), "ONRESTART");

        mVariables = new Hashtable<String, Object>();

        super.onRestart();

        onBaseRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(getTag(), "ONRESUME");
        SystemUtils.showHeapInfo(getTag());
        boolean lock = SettingsUtils.getPortraitLockSetting(this);
        if (portraitLock != lock) {
            MusicUtils.resetOrientation(this);
            portraitLock = lock;
        }
        if (mNfc != null)
            mNfc.offerAudioFiles();

        onBaseResume(this);
    }

    @Override
    protected void onPause() {
        Log.d(getTag(), "ONPAUSE");
        SystemUtils.showHeapInfo(getTag());

        onBasePause(this);

        if (mNfc != null)
            mNfc.cleanup();

        // NFC cleanup and clearing the foreground flag both happen before the framework's onPause.
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(getTag(), "ONSTOP");
        SystemUtils.showHeapInfo(getTag());

        onBaseStop(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(getTag(), "ONDESTROY");
        --ValreVelApplication.sActivityCount;
        SystemUtils.showHeapInfo(getTag());

        onBaseDestroy(this);

        super.onDestroy();
    }

    @Override
    public synchronized void setVariable(String name, Object value) {
        mVariables.put(name, value);
    }

    @Override
    public synchronized Object getVariable(String name) {
        return mVariables.get(name);
    }

    protected static void onBaseCreate(Activity activity, Bundle savedInstanceState) {
        // Every activity passed here must implement BaseActivityInterface. The page is tracked as
        // "/" plus its tracking name, and only when the analytics helper exists.
        BaseActivityInterface bai = (BaseActivityInterface) activity;
        GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
        if (gah != null) {
            gah.trackPageView("/" + bai.getTrackingName());
        }
    }

    protected static void onBaseStart(Activity activity) {
    }

    protected static void onBaseRestart(Activity activity) {
    }

    @Override
    public void dumpScreenContents() throws Exception {
        // re-implemented by deriving classes
    }

    protected static void onBaseResume(Activity activity) {
        ((ValreVelApplication) activity.getApplication()).SetTopVisible(true);
    }

    protected static void onBasePause(Activity activity) {
        ((ValreVelApplication) activity.getApplication()).SetTopVisible(false);
    }

    protected static void onBaseStop(Activity activity) {
    }

    protected static void onBaseDestroy(Activity activity) {
    }

    public void onSyncStarted() {
        // re-implemented by deriving classes
    }

    public void onSyncStopped() {
        // re-implemented by deriving classes
    }
}
