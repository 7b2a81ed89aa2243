/*
 * A LinearLayout that, after its normal layout, may move a bottom button beside the home grid.
 * When the button is no more than 1.25 times its icon's height and the layout is no taller than it
 * is wide, it either hides the button or lays out the grid and the button side by side with the
 * button's label hidden. setHideExtraButtonIfNeeded chooses between those two outcomes.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valreVel.androidPlayer.R;

public class DTHomeLinearLayout extends LinearLayout {

    private boolean hasSpaceForExtraButton = true;
    private boolean hideExtraButton = false;

    public DTHomeLinearLayout(Context context) {
        super(context);
    }

    public DTHomeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTHomeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getHasSpaceForExtraButton() {
        return hasSpaceForExtraButton;
    }

    public void setHideExtraButtonIfNeeded(boolean hide) {
        hideExtraButton = hide;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View grid = findViewById(R.id.home_grid);
        View bottomButton = findViewById(R.id.bottom_button);
        View labelView = bottomButton.findViewById(R.id.label);
        View imageView = bottomButton.findViewById(R.id.icon);

        // The label is made visible on each pass first, so a layout that no longer qualifies for
        // the side-by-side arrangement shows it again.
        labelView.setVisibility(View.VISIBLE);

        if (grid != null && bottomButton != null) {
            int height = grid.getMeasuredHeight();

            int bbHeight = bottomButton.getMeasuredHeight();
            // Example: a 60 px icon allows a button up to 75 px tall. A taller button, or a
            // portrait layout, keeps the default layout with the label shown.
            if (!(bbHeight > imageView.getMeasuredHeight() * 1.25f) &&
                    (b - t <= r - l)) {
                // Visibility is changed only when the button is not already GONE, so repeated
                // layout passes do not set it again.
                if (hideExtraButton) {
                    if (bottomButton.getVisibility() != View.GONE) {
                        bottomButton.setVisibility(View.GONE);
                    }
                } else {
                    labelView.setVisibility(View.GONE);

                    // Example: a width of 800 after padding gives extra 100, so the grid is
                    // measured and placed 700 wide and the button fills the last 100 pixels on the
                    // right. Both keep the grid's earlier measured height.
                    int width = (r - l) - getPaddingLeft() - getPaddingRight();

                    int extra = width / 8;

                    l = l + getPaddingLeft();
                    r = r - getPaddingRight();

                    grid.measure(MeasureSpec.makeMeasureSpec(width - extra,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST));

                    grid.layout(l, t, r - extra, t + height);

                    int contentWidth = width;

                    bottomButton.measure(
                            MeasureSpec.makeMeasureSpec(contentWidth / 8,
                                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST));
                    bottomButton.layout(r - extra, t, r, t + height);
                }
            }
        }
    }
}
