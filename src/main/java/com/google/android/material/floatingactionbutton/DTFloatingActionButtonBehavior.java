/*
 * A CoordinatorLayout behavior for a floating action button that hides or shows it based on a
 * dependency it is anchored to, and nudges it outward by its shadow padding when it touches a
 * parent edge. Both onLayoutChild and onDependentViewChanged send each AppBarLayout dependency to
 * updateForAppBar and each bottom-sheet dependency to updateForChild. Both of those first pass
 * through isAnchorMatching. The scratch descendantRect and the visibilityListener are shared by
 * these calls. Layout params get a bottom dodge edge by default, and getInsetDodgeRect reports the
 * button's bounds without its shadow.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.DescendantOffsetUtils;

import java.util.List;

public class DTFloatingActionButtonBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    /**
     * Created on the first updateForAppBar call and reused on later calls, so no Rect is allocated
     * per update.
     */
    public Rect descendantRect;
    /**
     * When false, isAnchorMatching rejects every dependency, so neither update method hides or
     * shows the button.
     */
    public boolean autoHideEnabled;

    /**
     * Handed to every hide and show call; it stays null until assigned.
     */
    public FloatingActionButton.OnVisibilityChangedListener visibilityListener;
    public DTFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.T2);
        // Index 0 of the styled array, defaulting to true when the attribute is absent; the array
        // is recycled right after reading.
        autoHideEnabled = typedArray.getBoolean(0, true);
        typedArray.recycle();
    }

    /**
     * Used when the behavior is created in code rather than from XML attributes; auto-hide starts
     * enabled.
     */
    public DTFloatingActionButtonBehavior() {
        autoHideEnabled = true;
    }
    @Override
    public boolean getInsetDodgeRect(CoordinatorLayout parent, FloatingActionButton child, Rect rect) {
        // The dodge rect is the view bounds shrunk by shadowPadding on each side, e.g. bounds
        // 100..200 with 8 px left and right padding give 108..192; returning true marks the rect
        // as filled.
        Rect padding = child.shadowPadding;
        int left = child.getLeft() + padding.left;
        int top = child.getTop() + padding.top;
        int right = child.getRight() - padding.right;
        int bottom = child.getBottom() - padding.bottom;
        rect.set(left, top, right, bottom);
        return true;
    }

    /**
     * Moves a button that sits at a margin edge outward by its shadow padding on that side, so its
     * shadow rather than its body meets the edge. It runs only when the padding's centerX and
     * centerY are both positive. It uses the bounds from the layout that has just finished.
     */
    public final void offsetToEdges(CoordinatorLayout parent, FloatingActionButton fab) {
        Rect fabRect = fab.shadowPadding;
        if(fabRect!=null && fabRect.centerX() > 0 && fabRect.centerY() > 0) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            final int xOffset;
            final int yOffset;
            // The right edge is tested before the left, so a button touching both moves right;
            // e.g. parent width 1080 with rightMargin 48 and fab right 1032 gives xOffset =
            // padding.right.
            if(fab.getRight() >= parent.getWidth()-lp.rightMargin) {
                xOffset = fabRect.right;
            } else if (fab.getLeft() <= lp.leftMargin) {
                xOffset = -fabRect.left;
            } else {
                xOffset = 0;
            }

            // As with x, bottom wins over top; the top and left cases use negated padding to move
            // up or left.
            if (fab.getBottom() >= parent.getHeight() - lp.bottomMargin) {
                yOffset = fabRect.bottom;
            } else if (fab.getTop() <= lp.topMargin) {
                yOffset = -fabRect.top;
            } else {
                yOffset = 0;
            }

           if(yOffset != 0) {
               ViewCompat.offsetTopAndBottom(fab, yOffset);
           }
           if(xOffset != 0) {
               ViewCompat.offsetLeftAndRight(fab, xOffset);
           }
        }
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        if (dependency instanceof AppBarLayout) {
            // If we're depending on an AppBarLayout we will show/hide it automatically
            // if the FAB is anchored to the AppBarLayout
            updateForAppBar(parent, (AppBarLayout) dependency, child);
        } else if (isBottomSheetChild(dependency)) {
            updateForChild(dependency, child);
        }
        // Always false, so CoordinatorLayout is told this callback did not change the child's
        // position or size.
        return false;
    }

    /**
     * A view counts as a bottom sheet only if its CoordinatorLayout params carry a
     * BottomSheetBehavior; any other params type gives false.
     */
    public static boolean isBottomSheetChild(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            return ((CoordinatorLayout.LayoutParams) lp).getBehavior() instanceof BottomSheetBehavior;
        }
        return false;
    }
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, FloatingActionButton child, int layoutDirection) {
        // The loop stops at the first dependency whose update returned true, meaning the button is
        // anchored to it, auto-hide is on and the button is meant to be visible.
        final List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, count = dependencies.size(); i < count; i++) {
            final View dependency = dependencies.get(i);
            if (dependency instanceof AppBarLayout) {
                if (updateForAppBar(parent, (AppBarLayout) dependency, child)) {
                    break;
                }
            } else if (isBottomSheetChild(dependency)) {
                if (updateForChild(dependency, child)) {
                    break;
                }
            }
        }
        // Now let the CoordinatorLayout lay out the FAB
        parent.onLayoutChild(child, layoutDirection);

        // Must run after the parent lays out the child, because it reads the new getRight,
        // getLeft, getTop and getBottom values.
        offsetToEdges(parent, child);
        // Returning true tells CoordinatorLayout that the behavior has laid out the child itself.
        return true;
    }

    public final boolean isAnchorMatching(View view, FloatingActionButton child) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // First, ensure that the FAB is set to automatically hide when used as a behavior.
        if(!autoHideEnabled) {
            return false;
        }
        // Second, ensure that the FAB is anchored to the given view.
        if(lp.getAnchorId() != view.getId()) {
            return false;
        }
        // Lastly, ensure that the FAB is currently set to be visible.
        return child.getUserSetVisibility() == View.VISIBLE;
    }
    /**
     * Hides when the app bar's bottom in parent coordinates, plus the button's translationY, is at
     * or below the bar's minimum height for visible overlapping content. For example, bottom 120
     * with translation 0 against 168 hides. It returns true whenever the anchor matched, whether
     * it hid or showed.
     */
    public final boolean updateForAppBar(CoordinatorLayout parent, AppBarLayout appBarLayout, FloatingActionButton child) {
        if (!isAnchorMatching(appBarLayout, child)) {
            return false;
        }

        if (descendantRect == null) {
            descendantRect = new Rect();
        }
        Rect rect = descendantRect;
        DescendantOffsetUtils.getDescendantRect(parent, appBarLayout, rect);
        if (rect.bottom + child.getTranslationY() <= appBarLayout.getMinimumHeightForVisibleOverlappingContent()) {
            child.hide(visibilityListener, false);
        } else {
            // Otherwise, we'll make sure it's visible
            child.show(visibilityListener, false);
        }
        return true;
    }

    public final boolean updateForChild(View dependency, FloatingActionButton child) {
        if (!isAnchorMatching(dependency, child)) {
            return false;
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The threshold is half the button height plus its top margin, e.g. height 112 and margin
        // 16 give 72; a sheet top of 60 hides and 72 shows.
        if(dependency.getTop() < (child.getHeight()/2+lp.topMargin)) {
            child.hide(visibilityListener, false);
        } else {
            child.show(visibilityListener, false);
        }
        return true;
    }

    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams lp) {
        // Only an unset dodgeInsetEdges is replaced, and any explicit gravity is kept.
        if(lp.dodgeInsetEdges == Gravity.NO_GRAVITY) {
            lp.dodgeInsetEdges = Gravity.BOTTOM;
        }
    }
}
