package com.valreVel.androidPlayer;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the SMS payment's promotional text; going on sends the payment SMS.
 */
public class FortumoDialog extends com.valreVel.app.AlertDialogFragment {
    @Override
    public void onPositiveClicked() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof StoreActivity) {
            ((StoreActivity) activity).sendSmsPurchase();
        }
    }
}
