package com.valreVel.androidPlayer;

/**
 * After a purchase or an SMS payment: the feature list is shown again with what is now bought.
 */
class PurchaseCheckRunnable implements Runnable {
    private final StoreActivity activity;

    PurchaseCheckRunnable(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }

        if (activity.featureFragment != null && activity.featureFragment.isVisible() && activity.purchaseFeature != null
                && PurchaseManager.isPurchased(activity.getApplicationContext(), activity.purchaseFeature.mProductId)) {
            activity.navigateBack();
        } else if (activity.featureListFragment != null && activity.featureListFragment.isAdded()) {
            activity.featureListFragment.refreshFeatures(false);
        }
    }
}
