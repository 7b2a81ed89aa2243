package com.valreVel.androidPlayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.valreVel.helpers.ApiClient;
import com.valreVel.helpers.ApiResponse;

/**
 * Answer of an APK purchase report; the runnable runs on the handler's thread once the server
 * took it.
 */
class ApkPurchaseReportCallback implements ApiClient.Callback {
    private final Context context;
    private final Handler handler;
    private final Runnable runnable;

    ApkPurchaseReportCallback(Context context, Handler handler, Runnable runnable) {
        this.context = context;
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public void onResponse(ApiResponse response) {
        if (!response.isSuccessful()) {
            Log.e("StoreActivity", "apk purchase report failed: " + response.code);
            return;
        }

        if (handler != null && runnable != null) {
            handler.post(runnable);
        }
    }
}
