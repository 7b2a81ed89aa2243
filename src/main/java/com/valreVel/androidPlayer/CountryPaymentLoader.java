package com.valreVel.androidPlayer;

import android.content.Context;
import android.util.Log;

/**
 * Loads the SMS pricing of the SIM's country on a background thread.
 */
class CountryPaymentLoader implements Runnable {
    private final Context context;

    CountryPaymentLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    void start() {
        new Thread(this, "CountryPaymentLoader").start();
    }

    @Override
    public void run() {
        try {
            StoreActivity.loadFortumoPricing(context);
        } catch (Exception e) {
            Log.e("StoreActivity", "fortumo pricing error", e);
        }
    }
}
