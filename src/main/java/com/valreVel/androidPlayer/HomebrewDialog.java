package com.valreVel.androidPlayer;

import androidx.fragment.app.FragmentActivity;

/**
 * Warns that the device looks like a home-made build; going on retries the purchase without the
 * check.
 */
public class HomebrewDialog extends com.valreVel.app.AlertDialogFragment {
    @Override
    public void onPositiveClicked() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof StoreActivity) {
            ((StoreActivity) activity).retryPurchaseFlow();
        }
    }
}
