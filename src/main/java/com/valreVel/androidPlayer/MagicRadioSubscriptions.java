package com.valreVel.androidPlayer;

import android.content.Context;

import com.valreVel.util.PreferenceHelper;

/**
 * The Magic Radio subscription orders, as the store's push messages report them: one record a
 * SKU, "<orderId>:<valid>".
 */
public class MagicRadioSubscriptions {
	public static final String SKU = "magicradio";

	/**
	 * Records the order of the SKU with its validity (false: cancelled).
	 */
	public static void cancel(Context context, String sku, String orderId, boolean valid) {
		PreferenceHelper.putString(context, "MagicRadioSubscription." + sku, orderId + ":" + valid);
	}
}
