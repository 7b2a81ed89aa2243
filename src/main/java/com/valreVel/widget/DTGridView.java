/*
 * A GridView that paints a top scroll shadow over its children and passes size changes and
 * vertical over-scroll to helpers from DTView. The shadow drawable is loaded once in the
 * constructor and drawn after the children in dispatchDraw, in place of the built-in vertical
 * fading edge, which is turned off. Over-scroll setup goes through an OverScrollHelper when one is
 * set, and through the static DTView.OverScrollHelper.init otherwise.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.valreVel.androidPlayer.R;
import com.valreVel.util.ScrollShadowPainter;

public class DTGridView extends GridView {
    private Drawable shadowDrawable = null;
    private DTView.OverScrollHelper overScrollHelper = null;
    private DTView.SizeChangedListener sizeChangedListener = null;

    public DTGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setVerticalFadingEdgeEnabled(false);

        shadowDrawable = getResources().getDrawable(R.drawable.listview_shadow_top);
    }

    public DTGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers the grid with the helper at once, so a helper set after setOverScrollMode is still
     * hooked up.
     */
    public void setOverScrollHelper(DTView.OverScrollHelper oSHelper) {
        overScrollHelper = oSHelper;

        if (overScrollHelper != null) {
            overScrollHelper.initListener(this);
        }
    }

    public void setSizeChangedListener(DTView.SizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        ScrollShadowPainter.drawShadow(this, canvas, shadowDrawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    /**
     * OVER_SCROLL_NEVER hooks up nothing; any other mode registers with the set helper, or with
     * the static init when no helper is set yet.
     */
    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);

        if (overScrollMode != View.OVER_SCROLL_NEVER) {
            if (overScrollHelper != null) {
                overScrollHelper.initListener(this);
            } else {
                DTView.OverScrollHelper.init(this);
            }
        }
    }

    /**
     * Only the vertical delta reaches the helper, and it does so before the default handling; the
     * return value is always the default one.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        if (overScrollHelper != null) {
            overScrollHelper.onOverScroll(this, deltaY);
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

}
