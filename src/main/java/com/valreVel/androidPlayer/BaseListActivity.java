/*
 * Base list screen that logs each lifecycle step with heap info under the subclass's name, hands
 * each step to BaseActivity's static onBase* helpers, and keeps a small per-start table of named
 * variables. It counts live instances in ValreVelApplication.sActivityCount, adding one in
 * onCreate and removing one in onDestroy. When the device supports NFC it owns an NfcHelper that
 * offers audio files on resume, is cleaned up on pause and receives new intents.
 */
package com.valreVel.androidPlayer;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;

import com.valreVel.util.NfcHelper;
import com.valreVel.util.SystemUtils;

import java.util.Hashtable;

public abstract class BaseListActivity extends ListActivity implements BaseActivityInterface, MusicUtils.Defs {
	/**
	 * Guarded by the synchronized accessors; Hashtable rejects null keys and values, so
	 * setVariable with either null throws NullPointerException, and getVariable returns null for
	 * an unknown name.
	 */
	private Hashtable<String, Object> mVariables;
	/**
	 * Last portrait-lock setting applied; it starts false, so a first resume with the setting on
	 * resets the orientation once.
	 */
	private boolean portraitLock = false;

    /**
     * Read once when the class loads; when false, mNfc stays null and every NFC call below is
     * skipped.
     */
    private static boolean nfcEnabled = SystemUtils.supportsNfc();
    NfcHelper mNfc = null;

	protected String getTag() {
		// Uses the runtime subclass name, so each screen logs under its own tag.
		return getClass().getSimpleName();
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(getTag(), "ONCREATE");
        ValreVelApplication.sActivityCount++;
        SystemUtils.showHeapInfo(getTag());

    	mVariables = new Hashtable<String, Object>();
		
        super.onCreate(savedInstanceState);

		BaseActivity.onBaseCreate(this, savedInstanceState);
    
        if (nfcEnabled) {
            mNfc = new NfcHelper(this);
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(getTag(), "Nfc, ON NEW INTENT: " + intent);
        if (mNfc != null) {
            mNfc.maybeStartSharing(intent);
        }

    }
    @Override
    protected void onStart() {
    	Log.d(getTag(), "ONSTART");
        // Replacing the table discards every variable set before this start, so stored values last
        // only until the next start or restart.
        mVariables = new Hashtable<String, Object>();
        super.onStart();

        BaseActivity.onBaseStart(this);
    }
    
    @Override
    protected void onRestart() {
    	Log.d(getTag(), "ONRESTART");
    	mVariables = new Hashtable<String, Object>();
        super.onRestart();

        BaseActivity.onBaseRestart(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        /** NFC */

        if (mNfc != null) {
            mNfc.offerAudioFiles();
        }
    	Log.d(getTag(), "ONRESUME");
        SystemUtils.showHeapInfo(getTag());
    	
		boolean pl = SettingsUtils.getPortraitLockSetting(this);
    	// Example: the setting turns on while paused, so pl is true and the field false; the
    	// orientation is reset and the field becomes true, and later resumes with the same setting
    	// do nothing.
    	if (portraitLock != pl) {
    		MusicUtils.resetOrientation(this);
    		portraitLock = pl;
    	}

        BaseActivity.onBaseResume(this);
    }

    @Override
    protected void onPause() {
    	Log.d(getTag(), "ONPAUSE");
        SystemUtils.showHeapInfo(getTag());

        BaseActivity.onBasePause(this);
        // NFC sharing is torn down before super.onPause, mirroring offerAudioFiles, which runs
        // after super.onResume.
        if (mNfc != null) {
            mNfc.cleanup();
        }

    	super.onPause();
    }
 
    @Override
    protected void onStop() {
    	Log.d(getTag(), "ONSTOP");
        SystemUtils.showHeapInfo(getTag());

        BaseActivity.onBaseStop(this);

        super.onStop();

        MusicUtils.clearCurrentButtonTimer();
    }

    @Override
    protected void onDestroy() {
        ValreVelApplication.sActivityCount--;
        Log.d(getTag(), "ONDESTROY");
        SystemUtils.showHeapInfo(getTag());

        BaseActivity.onBaseDestroy(this);

        super.onDestroy();
    }

	public synchronized void setVariable(String name, Object value) {
		mVariables.put(name, value);
	}
	
	public synchronized Object getVariable(String name) {
		return mVariables.get(name);
	}

    public void onSyncStarted() {
    }
    public void onSyncStopped() {
    }
    public void dumpScreenContents() throws Exception {
    }
}
