/*
 * Keeps two lists in preferences, both keyed by the WifiInfo network id: a whitelist of Wi-Fi
 * networks and a list of networks already prompted about. On a Wi-Fi connect the receiver starts
 * WhitelistUpdateThread, and on a disconnect it cancels the prompt posted under notification id
 * 300. Dismissing that prompt sends a broadcast back here, which marks the network as notified,
 * and a sync-paired broadcast whitelists the current network. Each change reads the whole
 * preference string, edits a map or set, and writes the string back.
 */
package com.valreVel.upnp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.valreVel.androidPlayer.AudioFocusHelper;
import com.valreVel.androidPlayer.R;
import com.valreVel.util.Base64Codec;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.NetworkUtils;
import com.valreVel.util.PreferenceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class WifiWhitelist extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d("WifiWhitelist", "onReceive: "+action);
		// Only connectivity changes that NetworkUtils reports as Wi-Fi connected or disconnected
		// do anything; other network states fall through.
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	        if(NetworkUtils.isWifiConnected(info))
	        	startWhitelistUpdate(context);
	        else if(NetworkUtils.isWifiDisconnected(info))
	        	cancelWhitelistNotification(context);
		} else if("com.valreVel.intent.action.WIFI_WHITELIST_NOTIFICATION_CLEARED".equals(action)) {
			// The extra comes from the delete intent built in showWhitelistNotification, so this
			// records that the user dismissed the prompt for that network.
			final WifiInfo wifi = intent.getParcelableExtra("WifiInfo");
			if(wifi != null)
				addNotifiedNetwork(context, wifi);
		} else if ("com.valreVel.intent.action.SYNC_PAIRED".equals(action)) {
			// add the current network to the white list
			addToWhitelist(context, null);
		}
	}

	/**
	 * The stored value is ids joined by ';'; a missing or empty preference gives an empty set,
	 * never null.
	 */
	private static HashSet<String> getNotifiedNetworkIds(Context context) {
		final HashSet<String> set = new HashSet<String>();
		
		String s = PreferenceHelper.getString(context, "UPnPWiFiNotifiedList", null);
		if(s != null && s.length() != 0) {
			String[] nets = s.split(";");
			for(String net : nets)
				set.add(net);
		}
		
		return set;
	}
	
	/**
	 * For example, ids 1 and 5 give "1;5" once the trailing ';' is cut (the order follows HashSet
	 * iteration); a null or empty set is not written, leaving the stored list as it was.
	 */
	private static void saveNotifiedNetworkIds(Context context, HashSet<String> set) {
		if(set != null && set.size() != 0) {
			StringBuilder builder = new StringBuilder();
			for(String id : set) {
				builder.append(id);
				builder.append(";");
			}
			
			String s = builder.substring(0, builder.length() - ";".length()).toString();
			
			PreferenceHelper.putString(context, "UPnPWiFiNotifiedList", s);
		} else
			Log.e("WifiWhitelist", "empty notified list");
	}
	
	public static void addNotifiedNetwork(Context context, WifiInfo wifi) {
		HashSet<String> set = getNotifiedNetworkIds(context);
		set.add(String.valueOf(wifi.getNetworkId()));
		saveNotifiedNetworkIds(context, set);
	}

	static boolean isNetworkNotified(Context context, WifiInfo wifi) {
		HashSet<String> set = getNotifiedNetworkIds(context);
		String id = String.valueOf(wifi.getNetworkId());
		return set.contains(id);
	}

	/**
	 * Entries look like "id:encoded ssid", and the split limit of 2 keeps any further ':' in the
	 * encoded part; an entry with no ':' throws on tuple[1] and is skipped by the catch, like one
	 * that fails to decode.
	 */
	private static HashMap<String, String> parseWhitelist(String s) {
		final HashMap<String, String> list = new HashMap<String, String>();
		
		String[] nets = s.split(";");
		for(String net : nets) {
			String[] tuple = net.split(":", 2);
			String ssid;
			try {
				ssid = Base64Codec.decode(tuple[1]);
			} catch (Exception e) {
				// skip malformed entries
				continue;
			}
			if(tuple.length == 2)
				list.put(tuple[0], ssid);
		}
		
		return list;
	}

	/**
	 * Returns an empty map when nothing is stored, so callers can edit and save it without a null
	 * check.
	 */
	public static HashMap<String, String> getWhitelist(Context context) {
		String whitelist = PreferenceHelper.getString(context, "UPnPWiFiWhitelist", null);
		if(whitelist != null && whitelist.length() != 0)
			return parseWhitelist(whitelist);
		return new HashMap<String, String>();
	}
	
	/**
	 * Entries with a null ssid are dropped, and a null or empty map stores "", which getWhitelist
	 * reads back as an empty map.
	 */
	private static void saveWhitelist(Context context, HashMap<String, String> whitelist) {
		if(whitelist != null && whitelist.size() != 0) {
			StringBuilder builder = new StringBuilder();
			Iterator<String> iterator = whitelist.keySet().iterator();
			String id, ssid;
			while(iterator.hasNext()) {
				id = iterator.next();
				ssid = whitelist.get(id);
				if(ssid != null) {
					builder.append(id);
					builder.append(":");
					builder.append(Base64Codec.encode(ssid.getBytes(), 1));
					builder.append(";");					
				}
			}
		
			String s = builder.length() > 0 ? builder.substring(0, builder.length() - ";".length()).toString() : "";
			
			PreferenceHelper.putString(context, "UPnPWiFiWhitelist", s);
		} else 
			PreferenceHelper.putString(context, "UPnPWiFiWhitelist", "");
	}
	
	public static void addToWhitelist(Context context, WifiInfo wifi) {
		if(wifi == null) {
			wifi = NetworkUtils.getCurrentWifiInfo(context);
			if(wifi == null)
				return;
		}
		
		HashMap<String, String> whitelist = getWhitelist(context);
		// put returns the ssid previously stored for this id, so null means the network was newly
		// added.
		String old = whitelist.put(String.valueOf(wifi.getNetworkId()), wifi.getSSID()); 
		
		saveWhitelist(context, whitelist);
		
		// Re-adding a listed network only rewrites its ssid, with no broadcast and no change to
		// the notified list.
		if(old == null) {
			// possible change that now it is whitelisted, no more notifications
			context.sendBroadcast(new Intent("com.valreVel.intent.action.WIFI_WHITELIST_CHANGED"));
			addNotifiedNetwork(context, wifi);
		}
		// The prompt is cancelled even when the network was already listed.
		cancelWhitelistNotification(context);
	}
	
	public static boolean removeFromWhitelist(Context context, String id) {
		HashMap<String, String> whitelist = getWhitelist(context);
		String old = whitelist.remove(id);

		// An unknown id returns false without saving or broadcasting.
		if(old == null)
			return false;
		
		saveWhitelist(context, whitelist);
		context.sendBroadcast(new Intent("com.valreVel.intent.action.WIFI_WHITELIST_CHANGED"));
		return true;
	}
	
	public static boolean isWhitelisted(Context context, WifiInfo wifi) {
		if(wifi == null) {
			wifi = NetworkUtils.getCurrentWifiInfo(context);
			if(wifi == null)
				return false;
		}
		
		// A null WifiInfo falls back to the current connection, and a network counts only if its
		// id maps to a non-null ssid.
		return getWhitelist(context).get(String.valueOf(wifi.getNetworkId())) != null;
	}

	public static void startWhitelistUpdate(Context context) {
		// The update runs on its own thread, so onReceive returns without waiting for it.
		Thread t = new WhitelistUpdateThread(context);
		t.start();
	}
	
	public static void cancelWhitelistNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)
        	context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(300);		
	}
	
	static void showWhitelistNotification(
		Context context,
		WifiInfo wifi)
	{
	 	if(AudioFocusHelper.isFocusAvailable(context)) {
		    	CharSequence text1 = context.getString(R.string.upnp_whitelist_notification_line1);
		    	CharSequence text2 = String.format(
		    		context.getString(R.string.upnp_whitelist_notification_line2),
		    		wifi.getSSID());
		    		
	        int icon = R.drawable.stat_notify_airtwist;
	
	        Notification notification = new Notification();
	        notification.icon = icon;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    	// With no launch intent there is nothing for the prompt to open, so it is not
		    	// posted.
		    	Intent intent = DeviceUtils.getLaunchIntent(context);
		    	if(intent == null) {
		    		Log.e("WifiWhitelist", "null launch intent");
		    		return;
		    	}
		    	intent.setAction("com.valreVel.intent.action.WHITELIST_WIFI");
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	intent.putExtra("WifiInfo", wifi);
		    	
		    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
	    			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        notification = new Notification.Builder(context, "general").setSmallIcon(icon)
	        	.setContentTitle(text1).setContentText(text2).setContentIntent(contentIntent)
	        	.setAutoCancel(true).build();
	        
		    	// Dismissing the notification fires this broadcast back to WifiWhitelist, whose
		    	// onReceive adds the network to the notified list.
		    	Intent intentNoti = new Intent(context, WifiWhitelist.class);
		    	intentNoti.setAction("com.valreVel.intent.action.WIFI_WHITELIST_NOTIFICATION_CLEARED");
		    	intentNoti.putExtra("WifiInfo", wifi);
		    	
		    	notification.deleteIntent = PendingIntent.getBroadcast(context, 0,
		    		intentNoti, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        
	        NotificationManager notificationManager = (NotificationManager)
	        		context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Cancelling first replaces any earlier prompt under the shared id 300, even one for
	        // another network.
	        notificationManager.cancel(300);
	        notificationManager.notify(300, notification);
	 	}
	}
}
