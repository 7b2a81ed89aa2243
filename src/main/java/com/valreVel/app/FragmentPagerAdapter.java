package com.valreVel.app;

import androidx.fragment.app.FragmentManager;

/**
 * Pager adapter that keeps one fragment per page; only the page in view is resumed.
 */
public abstract class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
