package com.valreVel.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.valreVel.util.ServiceUtil;

/**
 * The older version's UPnP sharing service, started and stopped with the UPnP setting
 * (SettingsUtils.setUPnPSetting).
 */
public class UPnPService extends Service {
	private static final String TAG = "UPnPService";
	/** The locks are let go this long after the last request the media server answered. */
	private static final long LOCK_TIMEOUT = 5 * 60 * 1000;

	private UPnPTree mTree = null;
	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;
	private int mLockHolds = 0;
	private Handler mHandler;
	private final Runnable mLockTimeout = new Runnable() {
		public void run() {
			releaseLocks();
		}
	};

	public static void start(Context ctx) {
		ctx.startService(new Intent(ctx, UPnPService.class));
	}

	public static void stop(Context ctx) {
		ctx.stopService(new Intent(ctx, UPnPService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "started");
		// The media server runs only with the pro key, mounted storage and Wi-Fi.
		if (!ServiceUtil.shouldServiceRun(this)) {
			Log.d(TAG, "not running the media server");
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (mTree == null) {
			mHandler = new Handler(getMainLooper());
			mTree = new UPnPTree(Build.MODEL, this);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mTree != null) {
			UPnPTree.close(getContentResolver());
			mTree = null;
		}
		if (mHandler != null)
			mHandler.removeCallbacks(mLockTimeout);
		mLockHolds = 0;
		releaseLocks();
		super.onDestroy();
	}

	/**
	 * Keeps the CPU and Wi-Fi awake while the media server serves a file; each call is matched by
	 * releaseLockHold.
	 */
	public synchronized void holdLocks() {
		mLockHolds++;
		acquireLocks();
	}

	public synchronized void releaseLockHold() {
		if (mLockHolds > 0)
			mLockHolds--;
		resetLockTimer();
	}

	/**
	 * A request came in: the locks are held, and let go LOCK_TIMEOUT after the last one unless a
	 * file is still being served.
	 */
	public synchronized void resetLockTimer() {
		acquireLocks();
		if (mHandler != null) {
			mHandler.removeCallbacks(mLockTimeout);
			mHandler.postDelayed(mLockTimeout, LOCK_TIMEOUT);
		}
	}

	private synchronized void acquireLocks() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.setReferenceCounted(false);
		}
		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
			mWifiLock.setReferenceCounted(false);
		}
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
		if (!mWifiLock.isHeld())
			mWifiLock.acquire();
	}

	private synchronized void releaseLocks() {
		if (mLockHolds > 0)
			return;
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		if (mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
