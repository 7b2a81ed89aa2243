package com.valreVel.androidPlayer;

import android.os.Handler;
import android.util.Log;

import com.valreVel.helpers.ApiClient;
import com.valreVel.helpers.ApiResponse;

/**
 * Answer of a purchase report; the runnable runs on the handler's thread once the server took it.
 */
class PurchaseReportCallback implements ApiClient.Callback {
    private final String sku;
    private final Handler handler;
    private final Runnable runnable;

    PurchaseReportCallback(String sku, Handler handler, Runnable runnable) {
        this.sku = sku;
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public void onResponse(ApiResponse response) {
        if (!response.isSuccessful()) {
            Log.e("StoreActivity", "purchase report of " + sku + " failed: " + response.code);
            return;
        }

        if (handler != null && runnable != null) {
            handler.post(runnable);
        }
    }
}
