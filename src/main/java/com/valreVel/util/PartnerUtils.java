/*
 * Reports whether the device model, lowercased, exactly matches one of a fixed list of model
 * names. A null model gives false, and a model with an extra suffix does not match.
 */
package com.valreVel.util;

import android.os.Build;

import java.util.Arrays;

public final class PartnerUtils {
    private static final String TAG = "PartnerUtils";
    private static final String TMO_PRELOADS[] = { "lg-v909", "lg-c729" };

    public static final String TMOBILE_US_BRAND = "tmous";
    
    public static boolean IsTMobilePreloadDevice() {
    	boolean result = false;
    	if (Build.MODEL != null) {
    		String model = Build.MODEL.toLowerCase();
    		result = Arrays.asList(TMO_PRELOADS).contains(model);
    	}
    	return result;
    }
}
