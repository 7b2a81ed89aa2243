package com.valreVel.upnp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.valreVel.util.NetworkUtils;

/**
 * Runs when Wi-Fi connects: a network that is neither whitelisted nor already notified gets the
 * whitelist notification.
 */
class WhitelistUpdateThread extends Thread {
	private final Context context;

	WhitelistUpdateThread(Context context) {
		super("WifiWhitelistUpdate");
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		final WifiInfo wifi = NetworkUtils.getCurrentWifiInfo(context);
		if(wifi == null) {
			Log.d("WifiWhitelist", "no current wifi network");
			return;
		}
		if(WifiWhitelist.isWhitelisted(context, wifi) || WifiWhitelist.isNetworkNotified(context, wifi))
			return;
		WifiWhitelist.showWhitelistNotification(context, wifi);
	}
}
