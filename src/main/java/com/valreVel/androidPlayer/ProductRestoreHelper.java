package com.valreVel.androidPlayer;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.HashMultimap;
import com.valreVel.helpers.ApiClient;
import com.valreVel.helpers.ApiResponse;
import com.valreVel.util.DeviceUtils;

/**
 * Asks the server to send the orders of this device's account again (after an SMS payment). The
 * orders themselves come back as push messages (GCMIntentReceiver); the callback is told when the
 * server took the request.
 */
class ProductRestoreHelper {
    static void restore(Context context, final ProductQueryCallback callback) {
        final String[] accounts = DeviceUtils.getAccountNames(context);
        if (accounts == null || accounts.length == 0) {
            Log.e("StoreActivity", "device has no email account");
            return;
        }

        final HashMultimap<String, String> parameters = HashMultimap.create();
        parameters.put("package_name", context.getPackageName());
        parameters.put("developer_payload", accounts[0]);

        final ApiClient client = new ApiClient(context, "https://api.example/api/v1/");
        client.post("payments/restore", null, "application/x-www-form-urlencoded", ApiClient.encodeParameters(parameters), new ApiClient.Callback() {
            @Override
            public void onResponse(ApiResponse response) {
                callback.onRestoreRequested(response.isSuccessful());
            }
        });
    }
}
