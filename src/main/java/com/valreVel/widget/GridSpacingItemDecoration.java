/*
 * Spaces grid cells evenly. Each column gets left and right insets, and adjacent insets add up to
 * one spacing, so gutters equal the outer margins. RTL layouts swap the two sides. Layout managers
 * other than GridLayoutManager are treated as a single column, so items get spacing on both sides.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.util.CompatUtils;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public int spacing;
    public boolean isRtl;

    public GridSpacingItemDecoration(Context context, int spacing) {
        this.spacing = spacing;
        this.isRtl = CompatUtils.isRtl(context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views with no adapter position are left with whatever insets outRect already holds.
        int vPosition = parent.getChildAdapterPosition(view);
        if (vPosition == RecyclerView.NO_POSITION)
            return;

        int spanCount = 1;
        int vSpanIndex = 0;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            vSpanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        }

        // With spacing 12 and 3 spans, index 0 gets left 12 and right 4, index 1 gets 8 and 8, and
        // index 2 gets 4 and 12. Each gutter is then 4 + 8 = 12.
        int leftDeco = spacing - (this.spacing * vSpanIndex / spanCount);
        int rightDeco = (this.spacing * (vSpanIndex + 1) / spanCount);

        outRect.set(this.isRtl ? rightDeco : leftDeco,
                // top inset only for first row
                vPosition < spanCount ? spacing : 0,
                // right inset spacing/N for column index
                !this.isRtl ? rightDeco : leftDeco,
                spacing); // bottom inset
    }
}
