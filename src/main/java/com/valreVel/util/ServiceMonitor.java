/*
 * Broadcast receiver base class that reacts to any broadcast with an action, but only once
 * preferences are saved. If ServiceUtil says the service should run, it hands off to startService.
 * Otherwise it schedules a single loopback broadcast three seconds later to try again. A loopback
 * broadcast that still finds the service unable to run does not schedule another one, so retries
 * never chain. Subclasses supply startService and getLaunchIntent.
 */
package com.valreVel.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.valreVel.androidPlayer.SettingsUtils;

public abstract class ServiceMonitor extends BroadcastReceiver {
    private static final String loopback = "com.valreVel.LOOPBACK";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ServiceListener", "Got Network Update!");

        if (intent != null &&
        	intent.getAction() != null &&
        	SettingsUtils.isPreferenceSaved(context))
        {
        	String action = intent.getAction();

            if (ServiceUtil.shouldServiceRun(context)) {
            	startService(context, intent);
        	}
            else if (!action.equals(loopback)) {
            	//
            	// there maybe a delay between the time
            	// we get the network state change and
            	// being acutally connected to a WiFi
            	// network. Over in a few seconds let's
            	// retry.
            	//
				Intent i = getLaunchIntent(context);
    			// getLaunchIntent returns null in this base class, so a subclass must override it
    			// or this line throws.
    			i.setAction(loopback);
    			
    			PendingIntent pi;
    			// An identical intent with request code 0 yields the same PendingIntent, so the
    			// alarm set below replaces any retry that is still pending instead of adding
    			// another.
    			pi = PendingIntent.getBroadcast(context, 0, i, 0);
    	    		
    	    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    			// ELAPSED_REALTIME does not wake a sleeping device; the retry fires 3000 ms, i.e.
    			// three seconds, from now.
    			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, pi);
            }
        }
	}
	
	protected void startService(Context context, Intent intnet) {
		// noop
	}
	
	protected Intent getLaunchIntent(Context context) {
		// noop
		return null;
	}
}
