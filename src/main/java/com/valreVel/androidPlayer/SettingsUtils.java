/*
 * Static helpers that read and write the app's settings through PrefUtils, each setting stored
 * under one of the key constants below. Some setters do more than store a flag: they enable or
 * disable a manifest component, or start and stop the UPnP service and its renderer searchers.
 * Several getters combine the stored flag with other checks, such as a device check, the result of
 * isPreferenceSaved or getDuckVolumePref, so a true stored value can still read back false. The
 * free cover-art count is kept as an encoded string chosen from a fixed table rather than as an
 * int.
 */
package com.valreVel.androidPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.valreVel.androidPlayer.uitools.DtPreferenceWrapper;
import com.valreVel.audio.AudioVolumeService;
import com.valreVel.sync.SyncStatusListener;
import com.valreVel.upnp.UPnPService;
import com.valreVel.util.Base64;
import com.valreVel.util.PartnerUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SystemUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SettingsUtils {
	public static final String STORAGE_LOCATION_PREFERENCE = "airsync_volume_select";
	public static final String SCAN_NOW_PREF_KEY = "scan_now";
    public static final String AUDIO_PREFERENCES = "audio_preferences";
	public static final String COVER_ART_UPDATE = "CoverArtSetting";
    public static final String ART_DOWNLOAD_POLICY_KEY = "album_art_download_policy";
    public static final String PLAYLIST_MANAGEMENT_ENABLED = "PlaylistManagementEnabled";
	public static final String WHITELIST_ACTION = "com.valreVel.whitelistNetwork";
	public static final String WHITELIST_DETAILS = "whitelistDetails";
	public static final String WHITELIST_HIDE_NOTIFICATIONS = "hideWhitelistNotifications";
	public static final String ENABLE_RESET_EXTRA = "allowReset";

	public static final String LOCK_BACKLIGHT = "UPnPKeepWiFiAliveEnabled";
	public static final String AUTO_ENABLE_UMS = "AutoEnableUMS";
	public static final String HEADSETCONTROLS_ENABLED = "HeadsetControlsEnabled";
	public static final String PORTRAITLOCK_ENABLED = "PortraitLockEnabled";
	public static final String LOCK_SCREEN_ENABLED = "LockScreenEnabled";
	public static final String TWISTTO_ENABLED = "TwistToEnabled";
	public static final String LAST_FM_ENABLED = "LastFmEnabled";
	public static final String UPNP_ENABLED = "UPnPEnabled";
	public static final String UPNP_HTC_WARNING_COUNT = "UPnPHTCWarningCount";
	public static final String DUCK_VOLUME_COUNT = "DuckVolumeCount";
	public static final String AUTOMOUNT_WARNING_COUNT = "AutoMountWarningCount";
	public static final String DUCK_VOLUME_PREF = "DuckVolumeStrong";
	private static final String DOWNLOAD_ALBUM_ART = "DownloadAlbumArt";

	public static final String SYNC_TIMEOUT_ENABLED = "SyncTimeoutEnabled";
	public static final String WIFI_SYNC_ENABLED = "WifiSyncEnabled";

	/**
	 * The key name is decoded once, at class load, so the stored key never appears as plain text
	 * here.
	 */
	private static final String FREE_ART_COUNT = Base64.decodeToString("RHVja1ZvbHVtZUNvdW50");

	public static final int DEFAULT_PREF_VALUE = 1;

	private static final String TAG = "SettingsActivity";

	public String getTrackingName() { return "settingsScreen"; }

	/*
	 * Turn off the old dt behaviour
	 */
	private static void turnOffDeprecatedAutoMountSetting() {
		// Reaches the hidden mount service by reflection: gets the "mount" binder, finds the
		// nested Stub class, converts the binder with asInterface and calls
		// setAutoStartUms(false). Any failure along the way is logged and ignored, so callers go
		// on regardless.
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method getService = serviceManager.getDeclaredMethod("getService", String.class);
			// getService is static, so the receiver object passed to invoke is ignored.
			IBinder p = (IBinder)getService.invoke(serviceManager, new String("mount"));
			Class<?> iMountService = Class.forName("android.os.IMountService");
			Class[] classes = iMountService.getDeclaredClasses();
			Class<?> iMountServiceStub = null;
			for(Class<?> c : classes) {
				if(c.getName().equals("android.os.IMountService$Stub")) {
					iMountServiceStub = c;
					break;
				}
			}
			// Without the Stub class there is no way to wrap the binder, so the method returns
			// without logging.
			if(iMountServiceStub == null) {
				return;
			}
			Method asInterface = iMountServiceStub.getDeclaredMethod("asInterface", IBinder.class);
			Object mountService = asInterface.invoke(iMountService, p);
			Method setAutoStartUms =  iMountService.getDeclaredMethod("setAutoStartUms", boolean.class);
			setAutoStartUms.invoke(mountService, new Boolean(false));
		} catch (Exception e) {
			Log.e(TAG, "failed to turn off deprecated ums setting, probably running on Froyo or above");
		}		
	}

	public static boolean getAutomountSetting(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		// A disabled receiver component overrides the stored flag; the default and enabled states
		// fall through to the preference.
		if(pm.getComponentEnabledSetting(new ComponentName(ctx, UmsIntentReceiver.class)) ==PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			return false;
		}
		return (PrefUtils.getBoolPref(ctx, AUTO_ENABLE_UMS, false));
	}

	public static void setAutomountSetting(Context ctx, boolean setting)
	{
		// The system-level auto-start is turned off only when disabling; enabling relies on the
		// receiver component alone.
		if(setting==false) {
			SettingsUtils.turnOffDeprecatedAutoMountSetting();		
		}

		PackageManager pm = ctx.getPackageManager();
		int state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		if(setting) {
			state =PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}		
		// DONT_KILL_APP keeps the running process alive while the receiver's state changes.
		pm.setComponentEnabledSetting(new ComponentName(ctx, UmsIntentReceiver.class), state, PackageManager.DONT_KILL_APP);

		PrefUtils.setBoolPref(ctx, AUTO_ENABLE_UMS, setting);
	}

	public static boolean getLockScreenEnabled(Context context){
		// This device check returns false before the preference is read, so a stored true has no
		// effect there.
		if (SystemUtils.isKindleFire()) return false;//Don't allow this on the kindle fire
		return PrefUtils.getBoolPrefCached(context, LOCK_SCREEN_ENABLED, true);
	}

	public static void setUPnPSetting(Context ctx, boolean setting) {
		PrefUtils.setBoolPref(ctx, UPNP_ENABLED, setting);
		// UPnP and TwistTo share one switch; this setter always writes the same value to both
		// keys.
		PrefUtils.setBoolPref(ctx, TWISTTO_ENABLED, setting);
		// When disabling, the known renderers are cleared and searchers stopped before the service
		// is stopped.
		if (!setting){
			((ValreVelApplication)ctx.getApplicationContext()).getRendererManager().clearRenderers("UPnP");
			((ValreVelApplication)ctx.getApplicationContext()).getRendererManager().clearRenderers("Airplay");
			((ValreVelApplication)ctx.getApplicationContext()).getRendererManager().stopAllSearchers(ctx);
		}
		if(setting){
			UPnPService.start(ctx);
		} else {
			UPnPService.stop(ctx);
		}
	}

	public static void setLockScreenEnabled(Context ctx, boolean setting) {
		PrefUtils.setBoolPref(ctx, LOCK_SCREEN_ENABLED, setting);
	}

	public static boolean getSyncTimeoutEnabled(Context context){
		return PrefUtils.getBoolPref(context, SYNC_TIMEOUT_ENABLED, true);
	}

	public static boolean getAudioPreferenceDebugValue(Context ctx) {
		// Non-debuggable builds always get false, whatever is stored.
		if(!SystemUtils.isDebuggable(ctx)) return false; 
		return PrefUtils.getBoolPref(ctx, AUDIO_PREFERENCES, true);
	}

	public static boolean getHeadsetControlsSetting(Context ctx){
		// The default is true unless the partner preload check matches; a stored value wins either
		// way.
		Boolean t = PartnerUtils.IsTMobilePreloadDevice() == false;
		return PrefUtils.getBoolPrefCached(ctx, HEADSETCONTROLS_ENABLED, t);
	}

	public static void setHeadsetControlsSetting(Context ctx, boolean setting){
		PrefUtils.setBoolPref(ctx, HEADSETCONTROLS_ENABLED, setting);
	}

	public static boolean getPortraitLockSetting(Context ctx){
		return PrefUtils.getBoolPrefCached(ctx, PORTRAITLOCK_ENABLED, false);
	}

	public static void setPortraitLockSetting(Context ctx, boolean setting){
		PrefUtils.setBoolPref(ctx, PORTRAITLOCK_ENABLED, setting);
	}

	public static boolean getLastFMSetting(Context ctx){
		return PrefUtils.getBoolPrefCached(ctx, LAST_FM_ENABLED, true);
	}

	public static void setLastFMSetting(Context ctx, boolean setting){
		PrefUtils.setBoolPref(ctx, LAST_FM_ENABLED, setting);
	}

	public static boolean artworkFetchingEnabled(Context ctx) {
		// Requires at least one account of type "com.google"; a null or empty result gives false,
		// as do the partner and store checks.
		if( PartnerUtils.IsTMobilePreloadDevice() || SystemUtils.isAmazonApp(ctx)) return false;
		Object[] accounts =SystemUtils.getAccounts(ctx,"com.google");
		return (accounts != null && accounts.length != 0);
	}

	public static boolean getLockBacklightEnabled(Context context){
		return PrefUtils.getBoolPrefCached(context, LOCK_BACKLIGHT, false);
	}

	public static void setLockBacklightEnabled(Context ctx, boolean setting){
		PrefUtils.setBoolPref(ctx, LOCK_BACKLIGHT, setting);
	}

	public static boolean getDucklingVolumePref(Context ctx) {			
		// Same query as getDuckVolumePref's first step, plus AUDIO_MODE_MAX, and with no fallback
		// to the stored preference.
		String[] states = new String[] { SystemUtils.AUDIO_AFFINITY, SystemUtils.AUDIO_AFFINITY_LOW, SystemUtils.REMOTE_VOLUME_HIGH, SystemUtils.REMOTE_VOLUME_MAX, SystemUtils.REMOTE_VOLUME_MIN, SystemUtils.AUDIO_MODE_MAX };
		return AudioVolumeService.hasEqualizerState(ctx, states);
	}

	public static boolean getDuckVolumePref(Context ctx) {			
		String[] states = new String[] { SystemUtils.AUDIO_AFFINITY, SystemUtils.AUDIO_AFFINITY_LOW, SystemUtils.REMOTE_VOLUME_HIGH, SystemUtils.REMOTE_VOLUME_MAX, SystemUtils.REMOTE_VOLUME_MIN };
		// A match on these states returns true at once; otherwise the stored string is compared
		// with a value computed by reflection.
		if( AudioVolumeService.hasEqualizerState(ctx, states) == true ) return true;

		String duck = PrefUtils.getStringPref(ctx, DUCK_VOLUME_PREF, "false");

		try {
			// Calls a static method of the class named by SystemUtils.AUDIO_CLASS with the
			// context, then passes that string's bytes and 3 to a second static method. The method
			// returns true only if the stored string equals the final result.
			Class<?> clazz = Class.forName(SystemUtils.AUDIO_CLASS);
			Method m = clazz.getDeclaredMethod(SystemUtils.AUDIO_RESPONSE_UPDATE, Context.class);
			String result = (String) m.invoke(null, ctx);

			clazz = Class.forName(SystemUtils.VOLUME_CLASS);
			m = clazz.getDeclaredMethod(SystemUtils.VOLUME_RESPONSE_HANDLER, new Class[] { byte[].class, int.class });
			result = (String) m.invoke(null, result.getBytes(), 3 );
			// Any exception, including a missing class or method, or a null result from the first
			// call, ends at the return false below.
			return duck.equals(result);
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean getNotifyWhitelistSetting(Context ctx) {
		return PrefUtils.getBoolPrefCached(ctx, WHITELIST_HIDE_NOTIFICATIONS, true);
	}

	public static void setNotifyWhitelistSetting(Context ctx, boolean silent) {
		PrefUtils.setBoolPref(ctx, WHITELIST_HIDE_NOTIFICATIONS, silent);
	}

	public static boolean getDownloadAlbumArtSetting(Context ctx) {
		// Download of album art also requires getDuckVolumePref, so a stored true can still read
		// false.
		return PrefUtils.getBoolPrefCached(ctx, DOWNLOAD_ALBUM_ART, true) && getDuckVolumePref(ctx);
	}

	public static void setDownloadAlbumArtSetting(Context ctx, boolean setting) {
		PrefUtils.setBoolPref(ctx, DOWNLOAD_ALBUM_ART, setting);
	}

	public static boolean getWifiSyncSetting(Context ctx) {
		// The stored flag counts only when isPreferenceSaved also holds.
		return PrefUtils.getBoolPref(ctx, WIFI_SYNC_ENABLED, true) && SettingsUtils.isPreferenceSaved(ctx);
	}

	public static boolean getUPnPSetting(Context ctx) {
		return PrefUtils.getBoolPref(ctx, UPNP_ENABLED, false) && SettingsUtils.isPreferenceSaved(ctx);
	}

	public static boolean getTwistToSetting(Context ctx) {
		return PrefUtils.getBoolPref(ctx, TWISTTO_ENABLED, false);
	}

	public static void setWifiSyncSetting(Context ctx, boolean setting) {
		PrefUtils.setBoolPref(ctx, WIFI_SYNC_ENABLED, setting);
		// Keeps the SyncStatusListener component enabled state in step with the flag.
		SystemUtils.setComponentEnabled(ctx, SyncStatusListener.class.getName(), setting);
	}

	public static int getVolumeLevel(Context ctx) {
		return PrefUtils.getIntPref(ctx, SettingsUtils.DUCK_VOLUME_COUNT, 5);
	}

	/**
	 * Index i of this table is the stored encoding of a count of i, so valid counts run from 0 to
	 * 5.
	 */
	private static final String[] arts = new String[] {
		"ZmxlZXQw",
		"c3VicGFyMQ==",
		"Y29udG91cjI=",
		"dHJlYXRpc2Uz",
		"YWJkaWNhdGVzNA==",
		"YWxpbmVhcml0eTU=",
	};

	public static int getFreeCoverArtCount(Context ctx) {
		// With nothing stored, the default is the entry for a count of 5.
		String art = Base64.decodeToString(PrefUtils.getStringPref(ctx, FREE_ART_COUNT, arts[5]));
		int cur = 5;
		// Scans from 5 down to 0 and accepts the first cur whose decoded string has the digit cur
		// at index cur+5. For example, cur 3 needs length at least 9 and "3" at index 8. If no cur
		// matches, the loop exits with cur at -1, and that is returned.
		for(; cur >=0 ; --cur) { 
			if(art.length() < cur+6) 
				continue;
			if(!(""+cur).equals(art.substring(cur+5,cur+6))) 
				continue;

			break;
		}
		Log.d(TAG, "RETURNING FREE COUNT: " + cur);
		return cur;
	}

	public static void setFreeCoverArtCount(Context ctx, int count) {
		// count must be 0 to 5, or indexing arts throws.
		PrefUtils.setStringPref(ctx, FREE_ART_COUNT, arts[count]);
	}

	public static void dropFreeCoverArtCount(Context ctx) {
		int cur = getFreeCoverArtCount(ctx);
		// A count of 0, or -1 from an unreadable value, writes nothing, so the count never goes
		// below zero through this method.
		if(cur > 0) {
			--cur;
			PrefUtils.setStringPref(ctx, FREE_ART_COUNT, arts[cur]);
		}
	}

	public static String getPreferenceName() {
		// Returns a package name that getSavedPreference passes to both of its reflective lookups.
		return Base64.decodeToString("Y29tLmRvdWJsZVR3aXN0LmFuZHJvaWRQbGF5ZXJQcm9LZXk=");
	}

	public static boolean isPreferenceSaved(Context ctx) {
		return DtPreferenceWrapper.isPreferenceSaved(ctx);
	}
	
	/** 
	 * @return 0 if no pref found
	 */
	public static int getSavedPreference(Context ctx)
	{
		try {   
		    // Every class, method and field name here is decoded at run time and reached by
		    // reflection. The first call compares this app's package with the one from
		    // getPreferenceName and must return the value of the decoded static field. Only then
		    // is the second lookup made on that package and an integer field read from its result.
		    Method gMethod = ctx.getClass().getMethod(Base64.decodeToString("Z2V0UGFja2FnZU1hbmFnZXI="));
		    Object pm = gMethod.invoke(ctx);

		    Class<?> packageManagerRef = Class.forName(Base64.decodeToString("YW5kcm9pZC5jb250ZW50LnBtLlBhY2thZ2VNYW5hZ2Vy"));
		    Object smValue = packageManagerRef.getDeclaredField(Base64.decodeToString("U0lHTkFUVVJFX01BVENI")).get(null);
		    Method csMethod = packageManagerRef.getDeclaredMethod(Base64.decodeToString("Y2hlY2tTaWduYXR1cmVz"), String.class, String.class);
		    Object res = csMethod.invoke(pm, ctx.getPackageName(), getPreferenceName());
		    if(smValue.equals(res)){
			    Method piMethod = packageManagerRef.getDeclaredMethod(Base64.decodeToString("Z2V0UGFja2FnZUluZm8="), String.class, int.class);
		    	Object pi = piMethod.invoke(pm, getPreferenceName(), 0);
		    	if(pi != null){
		    		Class<?> packageInfoRef = Class.forName(Base64.decodeToString("YW5kcm9pZC5jb250ZW50LnBtLlBhY2thZ2VJbmZv"));
		    		Field versionCodeRef = packageInfoRef.getDeclaredField(Base64.decodeToString("dmVyc2lvbkNvZGU="));
		    		Object out = versionCodeRef.get(pi);
		    		// Only an Integer result is returned; any other value, a null lookup or any
		    		// exception leaves the 0 below.
		    		if( out instanceof Integer ) {
		    			return (Integer) out;
		    		}
		    	}
		    }
		}
	    catch (Exception e) {}
	    return 0; // unfound
	}
}
