/*
 * Builds the device identifier and request URLs for calls to a remote web service. getHardwareId
 * turns the phone's telephony device id into a UUID string through an MD5 digest. getUrl appends a
 * method name to a base URL. Neither method keeps state.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class WebService {
	
	private static final String TAG = "Webservice";
	public static final String ApplicationId = "5";
	
	private static final String WEB_SERVICE_URL = "https://api.musicvendor.example/v1/";
	
	public static String getHardwareId(Context c) {
		String ret = null;
		try {
			TelephonyManager tm = ((TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE));
			String deviceId = tm.getDeviceId();
			MessageDigest m;
			m = MessageDigest.getInstance("MD5");
			m.update(deviceId.getBytes());
			byte[] digest = m.digest();
			// nameUUIDFromBytes hashes the 16-byte digest again with MD5 and stamps it as a
			// version 3 UUID, so the same device id always gives the same string.
			UUID uuid = java.util.UUID.nameUUIDFromBytes(digest);
			ret = uuid.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "MD5 NoSuchAlgorithmException", e);
		}
		// Null comes back only when the MD5 algorithm is unavailable.
		return ret;
	}
	
	static public String getUrl(String httpMethod) {
		// The system property "webservice.url" points the calls at another server (a test server).
		return System.getProperty("webservice.url", WEB_SERVICE_URL)+httpMethod;
	}
	
}
