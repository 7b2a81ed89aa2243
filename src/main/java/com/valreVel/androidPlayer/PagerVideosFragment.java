/*
 * Lists videos through the shared media list fragment, adding a spacer header and a footer that
 * shows the video count. Once loading finishes, `updateFooter` grows the footer to fill any space
 * left below the items, so a short list still reaches the bottom of the view. If the list has no
 * height yet at that point, the count is saved and `onSizeChanged` applies it after the first
 * layout.
 */
package com.valreVel.androidPlayer;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.widget.DTListView;
import com.valreVel.widget.DTView;

public class PagerVideosFragment extends MediaListFragment
        implements DTView.SizeChangedListener {

    public PagerVideosFragment() {
        super(DtMediaStore.MediaType.Video);
    }

    public static PagerVideosFragment newInstance() {
        PagerVideosFragment f = new PagerVideosFragment();
        return f;
    }

    protected int styleForListView() {
        return R.attr.videoListViewStyle;
    }

    protected int backgroundForView() {
        // Zero here means this view gets no background resource of its own.
        return 0;
    }

    private View mFooter = null;
    /**
     * Taken as the negative of the bottom margin dimension, and also used in the footer height
     * sum.
     */
    private int mHeaderHeight = 0;
    private int mFooterHeight = 0;
    private int mItemHeight = 0;
    /**
     * Set when a count arrives before the list is measured, with `mFooterCount` keeping that count
     * until `onSizeChanged`.
     */
    private boolean mNeedsFooterUpdate = false;
    private int mFooterCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class made no view, the header and footer are not added.
        if (view == null)
            return view;

        HomePagerActivity activity = (HomePagerActivity)getActivity();
        Resources res = activity.getResources();

        DTListView lv = (DTListView) view.findViewById(android.R.id.list);
        // Uses the activity's over-scroll helper, so this list drives the same header arrow as the
        // other pages.
        lv.setOverScrollHelper(activity.getOverScrollHelper());
        lv.setSizeChangedListener(this);

        // add some padding for over-scroll header arrow
        View header = new View(activity);
        mHeaderHeight = -res.getDimensionPixelSize(R.dimen.pager_header_margin_bottom);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mHeaderHeight));
        // The header carries no data and can't be selected, so it only adds space.
        lv.addHeaderView(header, null/*data*/, false/*isSelectable*/);
        lv.setHeaderDividersEnabled(false);

        // add footer for video count
        mFooterHeight = res.getDimensionPixelSize(R.dimen.video_list_footer_height);
        mFooter = getLayoutInflater(savedInstanceState).inflate(R.layout.video_list_footer, null, false);
        mFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mFooterHeight));
        lv.addFooterView(mFooter, null/*data*/, false/*isSelectable*/);
        lv.setFooterDividersEnabled(false);
        // The item height lets `updateFooter` estimate how tall the rows are without measuring
        // them.
        mItemHeight = res.getDimensionPixelSize(R.dimen.video_list_item_height);

        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // A null cursor leaves the footer as it was.
        if (data != null) {
            updateFooter(data.getCount());
        }
    }

    private void updateFooter(int count) {
        // The list is read only while the fragment has a view, and a height of zero means it
        // hasn't been laid out.
        ListView lv = getView() != null ? getListView() : null;
        int mh = lv != null ? lv.getHeight() : 0;
        if (mh == 0) {
            mFooterCount = count;
            mNeedsFooterUpdate = true;
            return;
        }

        // For example, a height of 800, a header of 20, 5 items of 100 and dividers of 2 give
        // 800-20-500-12 = 268, so the footer is 268 tall when its minimum is 60; a long list makes
        // delta negative and the footer falls back to its minimum.
        int delta = mh - mHeaderHeight - count*mItemHeight -
            (lv.getDividerHeight() * (count + 1));
        AbsListView.LayoutParams p = (AbsListView.LayoutParams) mFooter.getLayoutParams();
        int h = Math.max(mFooterHeight, delta);
        p.height = h;
        mFooter.setLayoutParams(p);

        TextView tv = (TextView) mFooter.findViewById(R.id.video_count);
        if (tv != null) {

            // The plural form is chosen by the count, then formatted with that same count.
            String fmt = getActivity().getResources().
                getQuantityText(R.plurals.Nvideos, count).toString();
            tv.setText(String.format(fmt, count));
        }
    }

    @Override
    public void onSizeChanged(View view, int w, int h, int oldw, int oldh) {
        // Applies only the update held back by `updateFooter`, and only once.
        if (mNeedsFooterUpdate) {
            mNeedsFooterUpdate = false;
            updateFooter(mFooterCount);
        }
    }
}
