/*
 * Funnels analytics calls from any thread onto one handler running on a dedicated worker looper,
 * so every tracker operation runs in the order it was sent. The constructor queues START_TRACKER
 * first; that message picks a user-agent string for this device and starts the tracker. The public
 * methods pack their arguments into small holder objects and post them as messages. The handler
 * drops work while the tracker is unset, reapplies device custom variables before each event or
 * page view, and keeps a self-rescheduling DISPATCH message going at an interval of at least one
 * minute.
 */
package com.valreVel.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayer.MusicUtils;
import com.valreVel.util.PrefUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class GoogleAnalyticsHelper {
	/**
	 * Filled once at class load by calling ActivityManager.isUserAMonkey through reflection, and
	 * any reflection failure leaves it false. When true, the DISPATCH loop neither dispatches nor
	 * reschedules.
	 */
	static boolean userIsAMonkey = false;
	static {
		try {
			Method uim = ActivityManager.class.getDeclaredMethod("isUserAMonkey");
			userIsAMonkey = (Boolean) uim.invoke(null);
		} catch (NoSuchMethodException e) {
			// either not there or not needed.
		} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {}
	}
	
	private static final String TAG = "GoogleAnalyticsHelper";

	/**
	 * Message codes read by AnalyticsHandler.handleMessage; each public method posts one of them
	 * with its argument holder as the message object.
	 */
	public static final int START_TRACKER = 1;
	public static final int TRACK_EVENT = 2;
	public static final int TRACK_PAGE_VIEW = 3;
	public static final int SET_CUSTOM_VAR = 4;
	public static final int STOP_TRACKER = 5;
	public static final int DISPATCH = 6;

	/**
	 * Preference key for a stored tracking code, also used as the name of custom variable slot 4.
	 */
	public static final String PREF_TRACKING_CODE = "TrCode";

	public static final String CATEGORY_APP = "App";
	public static final String CATEGORY_BUG = "Bug";
	public static final String CATEGORY_AIRPLAY = "AirPlay";
	public static final String CATEGORY_AIRSYNC = "AirSync";
	public static final String CATEGORY_UPNP = "UPnP";

	public static final String EVENT_MEMORYCARD_SIZE = "MemoryCardSize";
	public static final String EVENT_MEMORYCARD_CHANGED = "MemoryCardChanged";
	public static final String EVENT_APPS_COUNT = "AppsCount";
	public static final String EVENT_ITEM_FETCHED = "ItemFetched";
	public static final String EVENT_LOW_MEMORY = "LowMemory";
	public static final String EVENT_UPSELL_REMINDER = "PremiumUpsellReminder";
	public static final String EVENT_WELCOME_EMAIL_SENT = "WelcomeEmailSent";
	public static final String EVENT_DATABASE_MISSING = "DatabaseMissing";
	public static final String EVENT_LAUNCH = "Launch";
	public static final String EVENT_PLAY = "Play";
	public static final String EVENT_INSTALLED = "Installed";
	public static final String EVENT_OTHER_APPS = "OtherApps";
	public static final String EVENT_TERMINATE = "Terminate";
	
	private static final String UNKNOWN = "UNKNOWN";

	/**
	 * Assigned only on the handler thread in START_TRACKER, and reset to null if starting throws,
	 * which makes isInitialized reject all later work.
	 */
	private volatile GoogleAnalyticsTracker mTracker = null;
	
	AnalyticsHandler mHandler;
	MusicUtils.BackgroundWorker mWorker;

	private static GoogleAnalyticsHelper mInstance = null;

	private String mTrCode = null;

	Context context = null;
	
	/**
	 * Only the first call builds the helper; later calls are ignored along with their arguments,
	 * so the dispatch interval and user-agent map cannot be changed afterwards.
	 */
	public static void createInstance(Context context, int dispatchInterval, HashMap<String, HashMap<String, HashMap<String, String>>> uaMap, String defaultUA) {
		if ( mInstance == null ) {
			mInstance = new GoogleAnalyticsHelper(context, dispatchInterval, uaMap, defaultUA);
		}
	}
	
	/**
	 * Returns null, after logging a warning, when createInstance has not run yet, so callers must
	 * check the result before using it.
	 */
	public static GoogleAnalyticsHelper getInstance() {
		if ( mInstance == null ) {
			Log.w(TAG, "Trying to use tracker before creating it");
		}
		return mInstance;
	}

	
	private boolean isInitialized() {
		if( mTracker == null ) {
			Log.w(TAG, "Warning: Trying to use uninitialized tracker");
			return false;
		}
		return true;
	}

	/**
	 * The tracking code is read once here and cached for setDefaultCustomVars. START_TRACKER is
	 * the first message posted to the new handler, and the looper runs messages in order, so any
	 * later call on this object is handled after the tracker start attempt.
	 */
	public GoogleAnalyticsHelper(Context context, int dispatchInterval, HashMap<String, HashMap<String, HashMap<String, String>>> uaMap, String defaultUA) {
		mTrCode = PrefUtils.getStringPrefCached(context, PREF_TRACKING_CODE, null);
		
		mWorker = new MusicUtils.BackgroundWorker("AnalyticsWorker");
		mHandler = new AnalyticsHandler(mWorker.getLooper());
		
		StartArgs args = new StartArgs();
		args.context = context;
		args.dispatchInterval = dispatchInterval;
		args.uaMap = uaMap;
		args.defaultUA = defaultUA;
		
		mHandler.sendMessage(mHandler.obtainMessage(START_TRACKER, args));
	}

	/**
	 * Fills slots 1 to 3 with model, manufacturer and brand, upper-casing the last two and
	 * substituting UNKNOWN for an empty or null value. Slot 4 gets the stored tracking code only
	 * when one exists. Called on the handler thread before each event and page view.
	 */
	private void setDefaultCustomVars() {
		// Setting Custom Variables
		mTracker.setCustomVar(1, "Model", TextUtils.isEmpty(Build.MODEL) ? UNKNOWN : Build.MODEL,
				2);
		mTracker.setCustomVar(2, "Manufacturer",
				TextUtils.isEmpty(Build.MANUFACTURER) ? UNKNOWN : Build.MANUFACTURER.toUpperCase(),
				2);
		mTracker.setCustomVar(3, "Brand", TextUtils.isEmpty(Build.BRAND) ? UNKNOWN : Build.BRAND.toUpperCase(),
				2);
		if (mTrCode != null) {
			mTracker.setCustomVar(4, PREF_TRACKING_CODE, mTrCode, 
					2);
		}
	}

	/**
	 * Posts the values for the handler to apply; if the tracker never started, they are dropped
	 * with a warning.
	 */
	public void setCustomVar(int index, String name, String value, int scope) {
		CustomVarArgs args = new CustomVarArgs();
		args.index = index;
		args.name = name;
		args.value = value;
		args.scope = scope;
	
		mHandler.sendMessage(mHandler.obtainMessage(SET_CUSTOM_VAR, args));
	}

	public void trackEvent(String category, String action, String label, int value) {
		TrackArgs args = new TrackArgs();
		args.category = category;
		args.action = action;
		args.label = label;
		args.value = value;
		
		mHandler.sendMessage(mHandler.obtainMessage(TRACK_EVENT, args));
	}

	public void trackPageView(String pageURL) {
		mHandler.sendMessage(mHandler.obtainMessage(TRACK_PAGE_VIEW, pageURL));
	}

	public void stop() {
		mHandler.sendMessage(mHandler.obtainMessage(STOP_TRACKER));
	}

	private class StartArgs {
		public Context context;
		public HashMap<String, HashMap<String, HashMap<String, String>>> uaMap;
		public String defaultUA;
		public int dispatchInterval;
	}
	
	private class TrackArgs {
		public String category;
		public String action;
		public String label;
		public int value;
	}
	
	private class CustomVarArgs {
		public int index;
		public String name;
		public String value;
		public int scope;
	}
	
	private class AnalyticsHandler extends Handler {
		
		/**
		 * Dispatch period in milliseconds, set by START_TRACKER; it stays -1 until then.
		 */
		long interval = -1;
		
		public AnalyticsHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case START_TRACKER:
				try {
					StartArgs args = (StartArgs)msg.obj;
					// The user agent is chosen by walking uaMap with the lower-cased brand, then
					// manufacturer, then model, and any missing level or null build field keeps
					// defaultUA. For example, brand "Foo", manufacturer "Foo" and model "X1" look
					// up uaMap["foo"]["foo"]["x1"].
					String ua = args.defaultUA;
					if(args.uaMap != null) {
						if(Build.BRAND != null) {
							HashMap<String,HashMap<String,String>> brandMap = args.uaMap.get(Build.BRAND.toLowerCase());
							if(brandMap != null && Build.MANUFACTURER != null) {
								HashMap<String,String> modelMap =
								brandMap.get(Build.MANUFACTURER.toLowerCase());
								if(modelMap != null && Build.MODEL != null) {
									String modelUA = modelMap.get(Build.MODEL.toLowerCase());
									if(modelUA != null) {
										ua = modelUA;
									}
								}
							}
						}
					}
					
					mTracker = GoogleAnalyticsTracker.getInstance();
					mTracker.start(ua, args.context);
					
					// Seconds become milliseconds with a floor of 60000. A dispatchInterval of 30
					// gives 30000, which is raised to 60000, while 120 gives 120000.
					interval = args.dispatchInterval * 1000;
					if ( interval < 60000 ) {
						interval = 60000;
					}
					sendEmptyMessageDelayed(DISPATCH, interval);
				} catch(Exception e) {
					mTracker = null;
				}
				break;
			case TRACK_EVENT:
				TrackArgs t_args = (TrackArgs)msg.obj;
				if(isInitialized()) {
					try {
						// Default custom variables are set again before every hit, and tracker
						// exceptions are swallowed so one failed hit does not stop the handler.
						setDefaultCustomVars();
						mTracker.trackEvent(t_args.category, t_args.action, t_args.label, t_args.value);
					} catch(Exception e) {}
				}
				break;
			case TRACK_PAGE_VIEW:
				if(isInitialized()) {
					String url = (String)msg.obj;
					try {
						setDefaultCustomVars();
						mTracker.trackPageView(url);
					} catch(Exception e) {}
				}
				break;
			case SET_CUSTOM_VAR:
				CustomVarArgs c_args = (CustomVarArgs)msg.obj;
				if(isInitialized()) {
					try {
						mTracker.setCustomVar(c_args.index, c_args.name, c_args.value, c_args.scope);
					} catch(Exception e) {}
				}
				break;
			case STOP_TRACKER:
				if(isInitialized()) {
					mTracker.stop();
				}
				break;
			case DISPATCH:
				// Dispatch reschedules itself only from here, so the loop ends for good once the
				// tracker is unset or the user is flagged as a monkey. A failed dispatch still
				// schedules the next one.
				if(isInitialized() && !userIsAMonkey) {
					try {
						mTracker.dispatch();
					} catch(Exception e) {}
					sendEmptyMessageDelayed(DISPATCH, interval);
				}
				break;
			}
		}
		
	}
}
