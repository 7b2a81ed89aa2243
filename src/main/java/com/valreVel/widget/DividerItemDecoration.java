/*
 * Adds a divider after each child of a RecyclerView, using the theme's list divider drawable.
 * getItemOffsets reserves room for it, below each child in a vertical list or to its right in a
 * horizontal one. onDraw then paints into that room, with the same orientation check choosing the
 * drawing method. Both depend on the layout manager being a LinearLayoutManager.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    public Drawable divider;

    public DividerItemDecoration(Context context)
    {
        // get the android:listDivider attribute as our divider
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        // The TypedArray is recycled in finally, so it is released even when reading the drawable
        // throws.
        try
        {
            divider = styledAttributes.getDrawable(0);
        }
        finally
        {
            styledAttributes.recycle();
        }
    }

    private int getOrientation(RecyclerView parent)
    {
        // Throws ClassCastException for any layout manager that is not a LinearLayoutManager.
        return ((LinearLayoutManager)parent.getLayoutManager()).getOrientation();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        // Only one edge of outRect is set, so the offset must match the size used when drawing the
        // divider there.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL)
            outRect.bottom = divider.getIntrinsicHeight();

        else
            outRect.right = divider.getIntrinsicWidth();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        // A vertical list stacks its children, so its dividers are horizontal bars between rows.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL)
            drawHorizontalDividers(c, parent);

        else
            drawVerticalDividers(c, parent);
    }

    public void drawVerticalDividers(Canvas c, RecyclerView parent)
    {
        int paddingTop = parent.getPaddingTop();
        int paddingBottom = parent.getHeight() - parent.getPaddingBottom();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Translation is added so the divider follows a child that is moving during an item
            // animation.
            int left = child.getRight() + params.rightMargin
                    + Math.round(ViewCompat.getTranslationX(child));
            int right = left + divider.getIntrinsicHeight();

            // The divider spans the parent's height inside its top and bottom padding.
            divider.setBounds(left, paddingTop, right, paddingBottom);
            divider.draw(c);
        }
    }

    public void drawHorizontalDividers(Canvas c, RecyclerView parent)
    {
        int paddingLeft = parent.getPaddingLeft();
        int paddingRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // The divider starts below the child's bottom margin, shifted by any Y translation,
            // e.g. bottom 120, margin 4, translation 2.6 gives top 127.
            int top = child.getBottom() + params.bottomMargin
                    + Math.round(ViewCompat.getTranslationY(child));
            int bottom = top + divider.getIntrinsicHeight();

            // The divider spans the parent's width inside its left and right padding.
            divider.setBounds(paddingLeft, top, paddingRight, bottom);
            divider.draw(c);
        }
    }
}
