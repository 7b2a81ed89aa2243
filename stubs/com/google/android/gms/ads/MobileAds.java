/*
 * Stand-in for Google Mobile Ads (play-services-ads; the served ads-lite 19 lacks LoadAdError, so
 * the whole API the project uses is stood in for). There is no ad service here: initialize does
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
