/*
 * Stand-in for Google Mobile Ads (play-services-ads): the listener an AdView reports to. Here it
 * only ever hears onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
