/*
 * Draws a Drawable as a separator between rows of a RecyclerView laid out by a
 * LinearLayoutManager, across the list for vertical layouts and down it for horizontal ones.
 * getItemOffsets sets each item's outer rectangle from the divider's intrinsic height or width,
 * and onDraw paints the divider at each visible child's leading edge and optionally after the last
 * child. Both consult getOrientation, which throws for any other layout manager. Nothing is offset
 * or drawn while the divider is null.
 */
package com.valreVel.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DID extends RecyclerView.ItemDecoration {

    public Drawable divider;
    /**
     * When false, drawing starts at the second visible child, so the first one gets no divider
     * above or before it.
     */
    public boolean showFirstDivider;
    public boolean showLastDivider;

    @Override
    public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets (outRect, view, parent, state);
        if (null == divider) {
            return;
        }

        if (getOrientation (parent) == LinearLayoutManager.VERTICAL) {
            // Sets the top offset to the divider's height and the bottom to its negative, e.g. 2
            // and -2 for a 2-pixel divider.
            outRect.bottom = -(outRect.top = divider.getIntrinsicHeight ());
        } else {
            outRect.right = -(outRect.left = divider.getIntrinsicWidth ());
        }
    }

    @Override
    public void onDraw (Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (null == divider) {
            super.onDraw (canvas, parent, state);
            return;
        }

        // The cross-axis bounds are fixed once from the padding below, and the main-axis bounds
        // are recomputed per child in the loop.
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation (parent);
        int childCount = parent.getChildCount ();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight ();
            left = parent.getPaddingLeft ();
            right = parent.getWidth () - parent.getPaddingRight ();
        } else { //horizontal
            size = divider.getIntrinsicWidth ();
            top = parent.getPaddingTop ();
            bottom = parent.getHeight () - parent.getPaddingBottom ();
        }

        for (int i = showFirstDivider ? 0 : 1; i < childCount; i++) {
            View child = parent.getChildAt (i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams ();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider starts at the child's top edge, outside its margin, and spans size
                // pixels downward.
                top = child.getTop () - params.topMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft () - params.leftMargin;
                right = left + size;
            }
            divider.setBounds (left, top, right, bottom);
            divider.draw (canvas);
        }

        // show last divider
        if (showLastDivider && childCount > 0) {
            View child = parent.getChildAt (childCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams ();
            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom () + params.bottomMargin;
                bottom = top + size;
            } else { // horizontal
                left = child.getRight () + params.rightMargin;
                right = left + size;
            }
            divider.setBounds (left, top, right, bottom);
            divider.draw (canvas);
        }
    }

    /**
     * Lets both callbacks choose their axis, and stops with an exception if the layout manager is
     * not linear.
     */
    public final int getOrientation (RecyclerView parent) {
        if (parent.getLayoutManager () instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager ();
            return layoutManager.getOrientation ();
        } else {
            throw new IllegalStateException ("DividerItemDecoration can only be used with a LinearLayoutManager");
        }
    }
}
