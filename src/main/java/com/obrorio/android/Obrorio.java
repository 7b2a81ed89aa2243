package com.obrorio.android;

/**
 * The SDK's version, sent to the offer server with each content request.
 */
public class Obrorio 
{
	private static final String TP_SDK_VERSION = "1.0";

	public static String getTpSdkVersion()
	{
		return TP_SDK_VERSION;
	}
}
