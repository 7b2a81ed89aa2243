/*
 * Static helpers that read device identifiers, build information and the first Google account
 * name, each returned as a String. Methods that take an Activity use it only as a Context to reach
 * system services, the content resolver or the package manager. Only getMainAccountEmail
 * substitutes UNKNOWN_VALUE; the other methods return the platform value unchanged.
 */
package com.obrorio.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo 
{
	/**
	 * Built with new String, so it is its own instance rather than the interned "Unknown" literal.
	 */
	public static final String UNKNOWN_VALUE = new String("Unknown");
	// Returns the unique device ID, for example, the IMEI for GSM or the MEID for CDMA phones
	public static String getDeviceId(Activity activity)
	{
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager.getDeviceId();
	}
	
	// Returns the Settings.Secure ANDROID_ID of the device
	public static String getAndroidId(Activity activity)
	{
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getAndroidRelease()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getAndroidApiLevel()
	{
		// The numeric API level is turned into text so that every helper here returns a String;
		// API level 8 becomes "8".
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	public static String getAndroidFingerprint()
	{
		return Build.FINGERPRINT;
	}
		
	public static String getLine1Number(Activity activity)
	{
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}
	
    public static String getMainAccountEmail(Activity activity)
    {
    	final String EXT_GOOGLE_TYPE = "com.google";
    	// requires permission	
    	// <uses-permission android:name="android.permission.GET_ACCOUNTS" />
    	
    	String result;
    	
    	// Checks this app's own package for GET_ACCOUNTS before calling AccountManager, so a
    	// missing permission yields UNKNOWN_VALUE instead of a failed call.
    	int permission = activity.getPackageManager().checkPermission(Manifest.permission.GET_ACCOUNTS, activity.getPackageName());
    	if (permission == PackageManager.PERMISSION_DENIED)
    	{
    		result = UNKNOWN_VALUE;
    	}
    	else
    	{
    		AccountManager accountManager = (AccountManager)activity.getSystemService(Context.ACCOUNT_SERVICE);
    		// Only accounts of type "com.google" are considered; the first one in the order
    		// AccountManager returns them is taken as the main account, and an empty array yields
    		// UNKNOWN_VALUE.
    		Account[] accounts = accountManager.getAccountsByType(EXT_GOOGLE_TYPE);
    	
	    	if (accounts.length > 0)
	    	{
	    		result = accounts[0].name;
	    	}
	    	else
	    	{
	    		result = UNKNOWN_VALUE;
	    	}
    	}
    	
    	return result;
    }
}
