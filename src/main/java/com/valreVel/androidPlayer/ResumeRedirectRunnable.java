package com.valreVel.androidPlayer;

/**
 * The cached feature list is stale: the list reloads it.
 */
class ResumeRedirectRunnable implements Runnable {
    private final StoreActivity activity;

    ResumeRedirectRunnable(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing() && activity.featureListFragment != null && activity.featureListFragment.isAdded()) {
            activity.featureListFragment.refreshFeatures(true);
        }
    }
}
