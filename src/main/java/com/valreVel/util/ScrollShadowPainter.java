package com.valreVel.util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;

/**
 * Draws a shadow along the top edge of a list or grid while its content is scrolled away from
 * the top, in place of the fading edge.
 */
public final class ScrollShadowPainter {

    private ScrollShadowPainter() {
    }

    /** Call after the children are drawn, so the shadow lies on top of them. */
    public static void drawShadow(AbsListView view, Canvas canvas, Drawable shadow) {
        if (view == null || canvas == null || shadow == null) {
            return;
        }
        if (!isScrolledFromTop(view)) {
            return;
        }
        int height = shadow.getIntrinsicHeight();
        if (height <= 0) {
            return;
        }
        int top = view.getPaddingTop() + view.getScrollY();
        int left = view.getPaddingLeft() + view.getScrollX();
        int right = view.getWidth() - view.getPaddingRight() + view.getScrollX();
        shadow.setBounds(left, top, right, top + height);
        shadow.draw(canvas);
    }

    private static boolean isScrolledFromTop(AbsListView view) {
        if (view.getChildCount() == 0) {
            return false;
        }
        if (view.getFirstVisiblePosition() > 0) {
            return true;
        }
        return view.getChildAt(0).getTop() < view.getPaddingTop();
    }
}
