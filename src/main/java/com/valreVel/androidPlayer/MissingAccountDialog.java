package com.valreVel.androidPlayer;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/**
 * Purchases need an account on the device; the button opens the system's add-account screen.
 */
public class MissingAccountDialog extends com.valreVel.app.AlertDialogFragment {
    @Override
    public void onPositiveClicked() {
        try {
            startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
        } catch (Exception e) {
            Log.e("StoreActivity", "add account error", e);
        }
    }
}
