package com.valreVel.androidPlayer;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valreVel.widget.DTView;

/**
 * The older home screen: a pager of the music categories and the videos, under a header with an
 * arrow at the current page. It opens the first run tour when one is due, mails the desktop link
 * when the tour asks for it, and closes when the tour is backed out of.
 */
public class HomePagerActivity extends BaseFragmentActivity implements PagerFragment.PageFactory {
    private static boolean sFirstRunCancelled = false;

    private static final int PAGE_MUSIC = 0;
    private static final int PAGE_VIDEOS = 1;
    private static final String TAG_PAGER = "HomePager";
    private static final int REQUEST_FIRST_RUN = 1;

    private PagerFragment mPagerFragment = null;

    static void onFirstRunCancelled(FirstRunActivity activity) {
        sFirstRunCancelled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && FirstRunActivity.isFirstRunNeeded(this)) {
            startActivityForResult(new Intent(this, FirstRunActivity.class), REQUEST_FIRST_RUN);
        }

        mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAGER);
        if (mPagerFragment == null) {
            mPagerFragment = PagerFragment.newInstance(this, new int[] { PAGE_MUSIC, PAGE_VIDEOS },
                    new String[] { getString(R.string.music_title), getString(R.string.videos_title) }, PAGE_MUSIC);
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_content, mPagerFragment, TAG_PAGER).commit();
        } else {
            // the page factory is not kept with the fragment's state
            mPagerFragment.setPageFactory(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the tour's "start" asks for the desktop link by mail when its box is ticked
        if (requestCode == REQUEST_FIRST_RUN && resultCode == RESULT_OK && data != null && data.getBooleanExtra("SendLink", false)) {
            new Thread(new MusicUtils.EmailThread(this, data.getStringExtra("UserEmail"))).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sFirstRunCancelled) {
            sFirstRunCancelled = false;
            finish();
        }
    }

    @Override
    public Fragment fragmentForPage(int id) {
        switch (id) {
            case PAGE_MUSIC:
                return PagerMusicFragment.newInstance();
            case PAGE_VIDEOS:
                return PagerVideosFragment.newInstance();
            default:
                return null;
        }
    }

    public boolean getDrawHeaderArrowEnabled() {
        return mPagerFragment != null && mPagerFragment.getDrawHeaderArrowEnabled();
    }

    public void setDrawHeaderArrowEnabled(boolean enabled) {
        if (mPagerFragment != null) {
            mPagerFragment.setDrawHeaderArrowEnabled(enabled);
        }
    }

    /**
     * For the pages' lists: the header arrow hides while a list is pulled down past its top.
     */
    public DTView.OverScrollHelper getOverScrollHelper() {
        return mOverScrollHelper;
    }

    private final DTView.OverScrollHelper mOverScrollHelper = new DTView.OverScrollHelper() {
        @Override
        public void onOverScrollTopStarted() {
            setDrawHeaderArrowEnabled(false);
        }

        @Override
        public void onOverScrollTopFinished() {
            setDrawHeaderArrowEnabled(true);
        }
    };
}
