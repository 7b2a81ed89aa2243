/*
 * Foreground-service compatibility across platform levels, plus the check for whether the service
 * should run at all. Each start or stop call first ensures the Service methods have been looked up
 * by reflection once. It then uses startForeground/stopForeground when present. Otherwise it falls
 * back to setForeground and posts or cancels the notification itself. The Method objects and
 * argument arrays are static and shared by every call. shouldServiceRun requires saved
 * preferences, mounted external storage and a connected WiFi network, in that order.
 */
package com.valreVel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.valreVel.androidPlayer.SettingsUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServiceUtil {
	
    private final static String TAG = "ServiceUtil";

	/**
	 * Each of the three Method fields stays null when the platform lacks that method, and every
	 * caller checks for null before invoking.
	 */
	private static  Method mStartForeground;
    private static  Method mStopForeground;
    private static  Method mStartForegroundClassic;

    private static final Class<?>[] mStartForegroundSignature = new Class<?>[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class<?>[] {
        boolean.class};
    private static final Class[] mStartForegroundClassicSignature = new Class<?>[] {
    	boolean.class};

    /**
     * These arrays are filled in place right before each invoke, so no argument array is allocated
     * per call.
     */
    private static Object[] mStartForegroundArgs = new Object[2];
    private static Object[] mStopForegroundArgs = new Object[1];
    private static Object[] mStartForegroundClassicArgs = new Object[1];
    
    private static boolean init = false;

	/**
	 * If either newer method is missing, both are set to null, so the start/stop pair is always
	 * used together or not at all.
	 */
	static public void initMethods() {
        try {
            mStartForeground = Service.class.getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = Service.class.getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }

        try {
            mStartForegroundClassic = Service.class.getMethod("setForeground", mStartForegroundClassicSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForegroundClassic = null;
        }
        
        // The flag is set even when lookups failed, so a missing method is not looked up again on
        // later calls.
        init = true;
	}
	
    static public void invokeSetForegroundClassic(Service service, boolean value) {    	
        if (!init) {
        	initMethods();
        }
        
        // When setForeground is absent, the call does nothing.
        if (mStartForegroundClassic != null) {
            mStartForegroundClassicArgs[0] = value;
            try {
                mStartForegroundClassic.invoke(service, mStartForegroundClassicArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke startForeground", e);
            }
        }
	}
    
    @SuppressWarnings("unchecked")
	static public void startForegroundCompat(Service service, int id, Notification notification, NotificationManager mNM) {
        if (!init) {
        	initMethods();
        }
        
        // startForeground shows the notification itself; the return below skips the fallback so
        // the notification is not posted a second time.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(service, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        invokeSetForegroundClassic(service, true);
        // The old API shows no notification, so it is posted under the same id that
        // stopForegroundCompat cancels.
        mNM.notify(id, notification);
    }
	
    static public void stopForegroundCompat(Service service, int id, boolean removeNotification, NotificationManager mNM) {
        if (!init) {
        	initMethods();
        }
        
        if (mStopForeground != null) {
            // With removeNotification true, the notification that startForeground attached is
            // removed along with the foreground state.
            mStopForegroundArgs[0] = Boolean.valueOf(removeNotification);
            try {
                mStopForeground.invoke(service, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w(TAG, "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(id);
        invokeSetForegroundClassic(service, false);
    }
	
	/**
	 * Shows no toasts.
	 */
	static public boolean shouldServiceRun(Context contenxt) {
		return shouldServiceRun(contenxt, false);
	}
	
	/**
	 * Checks run in order and the first failure decides the result. Without saved preferences it
	 * returns false silently. With storage mounted but WiFi off and shouldNotify true, it logs,
	 * shows the WiFi toast and returns false. A Toast needs a thread with a Looper, so pass
	 * shouldNotify true only from such a thread.
	 */
	static public boolean shouldServiceRun(Context context, boolean shouldNotify) {
        boolean result = false;
        if (SettingsUtils.isPreferenceSaved(context)) {
        	String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
			    if (shouldNotify) {
			    	Toast.makeText(context, "No Wifi Service, SD Card is mounted", Toast.LENGTH_LONG).show();
			    }
			}
			else if (!NetUtils.isWifiConnected(context)) {
			    Log.d(TAG, "WiFi not connected...");
			    if (shouldNotify) {
			    	Toast.makeText(context, "No Wifi Service, Wifi not connected", Toast.LENGTH_LONG).show();
			    }
			}
			else result = true;
        }
        return result;
	}

}
