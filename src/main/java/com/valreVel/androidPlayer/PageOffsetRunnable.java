package com.valreVel.androidPlayer;

/**
 * Places the page controls once the layout has given them a size.
 */
class PageOffsetRunnable implements Runnable {
    private final FirstRunActivity activity;
    private final float offset;
    private final boolean applyChanges;

    PageOffsetRunnable(FirstRunActivity activity, float offset, boolean applyChanges) {
        this.activity = activity;
        this.offset = offset;
        this.applyChanges = applyChanges;
    }

    @Override
    public void run() {
        activity.updatePageControls(offset, applyChanges);
    }
}
