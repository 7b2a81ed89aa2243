/*
 * Shows an image inside a circular view and, when no image comes from inflation, a spinning
 * MaterialProgressDrawable instead. That drawable is started and stopped as the view is attached,
 * detached, shown or hidden. View animation start and end callbacks are passed on to an optional
 * listener. The nested OvalShape draws a shadow ring behind a filled circle.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    /**
     * Optional; receives the animation start and end events that this view forwards.
     */
    public Animation.AnimationListener animationListener;
    /**
     * Added to the inner circle's radius to size the shadow ring, and to each side in onMeasure if
     * skipsBorder returned false.
     */
    public int borderWidth;
    /**
     * Stays null when an image was set during inflation, so every lifecycle hook below checks it
     * before use.
     */
    public MaterialProgressDrawable progressDrawable = null;

    public CircleImageView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public CircleImageView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs);
    }

    /**
     * Paints two concentric circles centred in the owning view, which must be set before draw
     * runs.
     */
    public class OvalShadow extends OvalShape {
            public Paint shadowPaint;
            public int shadowRadius;
            public CircleImageView owner;

            // shadow ring first, then the circle itself on top
            @Override
            public void draw (Canvas canvas, Paint paint) {
                int width = owner.getWidth ();
                int height = owner.getHeight ();
                // width / 2 is integer division before widening, so a width of 101 gives a centre
                // of 50.0.
                float centerX = width / 2;
                float centerY = height / 2;
                // With shadowRadius 20 and borderWidth 3, this ring has radius 13 and the circle
                // drawn next has radius 10, leaving a 3-pixel shadow edge.
                canvas.drawCircle (centerX, centerY, shadowRadius / 2 + owner.borderWidth, shadowPaint);
                canvas.drawCircle (centerX, centerY, shadowRadius / 2, paint);
            }
    }

    public void setAnimationListener (Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Returns true, so onMeasure keeps the size the superclass measured and does not add
     * borderWidth.
     */
    public final boolean skipsBorder () {
        return true;
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);

        if (!skipsBorder ()) {
            setMeasuredDimension (
                getMeasuredWidth () + borderWidth * 2,
                    getMeasuredHeight () + borderWidth * 2
            );
        }
    }

    @Override
    public void onFinishInflate () {
        super.onFinishInflate ();
        // The spinner is a fallback that is used only when the layout supplied no drawable.
        if (null == getDrawable ()) {
            progressDrawable = new MaterialProgressDrawable (getContext (), this);
            // The size constant is passed to MaterialProgressDrawable as is.
            progressDrawable.setSize (0);
            progressDrawable.setAlpha (255);
            setImageDrawable (progressDrawable);
            // The spinner starts only if the view is already visible; otherwise
            // onVisibilityChanged or onAttachedToWindow starts it later.
            if (getVisibility () == View.VISIBLE) {
                progressDrawable.setVisible (true, false);
                progressDrawable.start ();
            }
        }
    }

    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow ();
        if (null != progressDrawable) {
            // Syncs the spinner with current visibility on attach, because it was stopped in
            // onDetachedFromWindow.
            boolean visible = (getVisibility () == View.VISIBLE);
            progressDrawable.setVisible (visible, false);
            if (visible) {
                progressDrawable.start ();
            }
        }
    }

    @Override
    public void onDetachedFromWindow () {
        super.onDetachedFromWindow ();
        if (null != progressDrawable) {
            progressDrawable.stop ();
            progressDrawable.setVisible (false, false);
        }
    }

    @Override
    public void onAnimationStart () {
        super.onAnimationStart ();
        if (null != animationListener) {
            animationListener.onAnimationStart (getAnimation ());
        }
    }

    @Override
    public void onAnimationEnd () {
        super.onAnimationEnd ();
        if (null != animationListener) {
            animationListener.onAnimationEnd (getAnimation ());
        }
    }

    @Override
    public void onVisibilityChanged (View changedView, int visibility) {
        super.onVisibilityChanged (changedView, visibility);
        // Only this view's own visibility changes count; a change on an ancestor leaves the
        // spinner as it is.
        if (changedView == this && null != progressDrawable) {
            boolean visible = (visibility == View.VISIBLE);
            if (visible) {
                progressDrawable.start ();
            } else {
                progressDrawable.stop ();
            }
            progressDrawable.setVisible (visible, false);
        }
    }

    @Override
    public void setBackgroundColor (int bgcolor) {
        // Only a ShapeDrawable background has its paint recoloured; any other background is left
        // unchanged and the superclass method is not called.
        if (getBackground () instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground ()).getPaint ().setColor (bgcolor);
        }

    }

    public void setBackgroundColorRes (int resid) {
        setBackgroundColor (getContext ().getResources ().getColor (resid));
    }
}
