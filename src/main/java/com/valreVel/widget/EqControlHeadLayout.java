/*
 * Lays out a fixed-design header whose children sit at positions taken from a 480x319 reference
 * design, scaled uniformly to the width the parent offers. onMeasure derives the scale factor, and
 * only when a background is set. onLayout then reuses that scale to pin each known child, matched
 * by id, to a scaled rectangle. Each child is measured exactly to that rectangle before it is laid
 * out.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valreVel.androidPlayer.R;

public class EqControlHeadLayout extends ViewGroup {

    public EqControlHeadLayout(Context context) {
        this(context, null);
    }

    public EqControlHeadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqControlHeadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    boolean needsLayout = false;

    int width = 0;
    int height = 0;
    /**
     * Reference design size in pixels; every slot coordinate in onLayout is expressed in this
     * space before scaling.
     */
    static final int referenceWidth = 480;
    static final int referenceHeight = 319;
    /**
     * Written by onMeasure and read by onLayout; stays 1.0 until a measure with a background
     * happens.
     */
    float scale = 1.0f;
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable background = getBackground();
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Without a background the view group measures like a plain ViewGroup, and scale keeps
        // whatever value it had before.
        if (background == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Scale is recomputed from the available width on every measure. For example, a
            // width of 720 gives scale 1.5 and a desired size of 720x478 (319 * 1.5 = 478.5,
            // truncated).
            if (availableWidth != referenceWidth)
            {
                scale = (float)availableWidth / referenceWidth;
            }
            else
            {
                scale = 1.0f;
            }
            
            int desiredWidth = (int)(referenceWidth*scale);
            int desiredHeight = (int)(referenceHeight*scale);
            
            // resolveSize lets an EXACTLY spec, or an AT_MOST spec smaller than the design size,
            // override the scaled size.
            setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            int w;
            int h;
            // Children without a fixed slot get the full layout bounds.
            int left = l;
            int top = t;
            int right = r;
            int bottom = b;

            switch (child.getId()) {
            case R.id.eq_rocker:
                // At scale 1.5 the rocker slot becomes left 13, top 360, right 13+270=283, bottom
                // 360+129=489, each term truncated separately.
                left = (int) (9*scale);
                top = (int) (240*scale);
                right = left + (int) (180*scale);
                bottom = top + (int) (86*scale);
                break;
            case R.id.plot_area:
                left = (int) (21*scale);
                top = (int) (50*scale);
                right = left + (int) (440*scale);
                bottom = top + (int) (177*scale);
                // plot_area and control_gloss share the same rectangle, so the gloss covers the
                // plot; this padding only shrinks the area the plot draws into.
                child.setPadding((int)(2*scale), (int)(30*scale), (int)(2*scale), (int)(30*scale));
                break;
            case R.id.control_gloss:
                left = (int) (21*scale);
                top = (int) (50*scale);
                right = left + (int) (440*scale);
                bottom = top + (int) (177*scale);
                break;
            case R.id.preset_label_container:
                left = (int) (190*scale);
                top = (int) (235*scale);
                right = left + (int) (285*scale);
                bottom = top + (int) (86*scale);
                // Bottom padding is 8.5% of the slot height: at scale 1.0 the slot is 86 tall,
                // giving (int)7.31 = 7.
                child.setPadding((int)(70*scale),0,0,(int)((bottom-top)*.085f));
                break;
            }
            w = right - left;
            h = bottom - top;

            // EXACTLY specs force each child's measured size to its slot, whatever its own layout
            // params ask for.
            measureChild(child,
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // Switching gravity to NO_GRAVITY and back turns each setGravity call into a real
            // change, so the TextView re-applies its gravity against the new size.
            if( child instanceof TextView ){
                TextView tv = (TextView)child;
                int gravity = tv.getGravity();
                tv.setGravity(Gravity.NO_GRAVITY);
                tv.setGravity(gravity);
            }
            child.layout(left, top, right, bottom);
        }
    }
}
