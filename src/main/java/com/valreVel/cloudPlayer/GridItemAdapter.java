/*
 * Base adapter for grid cells: it inflates a flat or card grid layout according to the user's
 * setting and wires click listeners to the click view. On binding, it switches each cell between
 * an overflow button and a selection checkbox.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.valreVel.androidPlayer.R;

abstract public class GridItemAdapter extends BaseItemAdapter<GridItemAdapter.ViewHolder> {
    @Override
    public void bindItemFlags(@NonNull final GridItemAdapter.ViewHolder vh, final Cursor c) {
        super.bindItemFlags(vh, c);
        // Both views must exist in the inflated layout; otherwise nothing beyond the base class's
        // flags is changed.
        if (vh.overflowButton != null && vh.checkBox != null) {
            // Within 250 ms of the last selection change, the checkbox fades in from transparent
            // over 100 ms; e.g. a bind 120 ms after entering selection mode animates, while one at
            // 300 ms shows the checkbox at once.
            final boolean isTransitioning = System.currentTimeMillis() - lastSelectionChange < 250;
            if (selectionMode) {
                vh.overflowButton.setVisibility(View.GONE);
                if (isTransitioning) {
                    vh.checkBox.setAlpha(0.0f);
                }
                vh.checkBox.setVisibility(View.VISIBLE);
                if (isTransitioning) {
                    vh.checkBox.animate().alpha(1.0f).setDuration(100);
                }
                vh.checkBox.setChecked(selectedIds.contains(vh.getItemId()));
            } else {
                // Outside selection mode the checkbox is hidden and unchecked, and the overflow
                // button is also hidden while selection is locked.
                vh.overflowButton.setVisibility(selectionLocked ? View.GONE : View.VISIBLE);
                vh.checkBox.setVisibility(View.GONE);
                vh.checkBox.setChecked(false);
            }
        }
    }

    public static class ViewHolder extends BaseItemAdapter.BaseViewHolder {
        public final View clickView;
        public ViewHolder(final View rootView) {
            super(rootView);
            this.clickView = rootView.findViewById(R.id.click);
        }
    }

    protected GridItemAdapter() {
        super(null, null);
    }
    @NonNull
    @Override
    public GridItemAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Context ctx = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        boolean isFlatGrid = SettingsUtils.isFlatGrid(ctx);
        // The layout is chosen when a holder is created, so a change to the flat-grid setting
        // affects only holders made afterwards.
        final View v = inflater.inflate(isFlatGrid ? R.layout.flat_grid_item : R.layout.card_grid_item, parent, false);
        final GridItemAdapter.ViewHolder vh = new GridItemAdapter.ViewHolder(v);
        bindClickListeners(vh, vh.clickView);
        return vh;
    }
}
