package com.valreVel.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager adapter that can find the fragment it made for a page.
 */
public abstract class DTFragmentPagerAdapter extends FragmentPagerAdapter {
    private final FragmentManager mFragmentManager;

    public DTFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    /**
     * The fragment shown on the page, or null when the pager has not made it yet. The tag is the
     * one androidx.fragment.app.FragmentPagerAdapter gives its fragments.
     */
    public Fragment findPageFragment(ViewPager pager, int position) {
        return mFragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + getItemId(position));
    }
}
