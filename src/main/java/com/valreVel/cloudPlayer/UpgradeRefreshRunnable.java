package com.valreVel.cloudPlayer;

import com.valreVel.store.StoreFragment;

/**
 * Lists the features again, so that newly loaded prices are shown.
 */
final class UpgradeRefreshRunnable implements Runnable {
    final UpgradeActivity activity;

    UpgradeRefreshRunnable(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentFragment instanceof StoreFragment)
            ((StoreFragment) activity.currentFragment).refreshFeatures();
    }
}
