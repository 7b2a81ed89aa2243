package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Play services are missing and the user cancelled their dialog: the screen closes.
 */
class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
    private final Activity activity;

    ErrorDialogCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
