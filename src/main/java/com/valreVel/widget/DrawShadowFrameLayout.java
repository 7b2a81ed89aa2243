package com.valreVel.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.valreVel.cloudPlayer.R;

/**
 * FrameLayout that paints a gradient over its bottom shadowSize pixels, on top of its children,
 * with an alpha that can be animated.
 */
public class DrawShadowFrameLayout extends FrameLayout
{
    /**
     * Gradient stops: darkest at the bottom edge, fading to clear at the top of the band.
     */
    public static final int SHADOW_LIGHT = Color.parseColor("#14000000");
    public static final int SHADOW_DARK = Color.parseColor("#37000000");
    public static final int SHADOW_CLEAR = Color.parseColor("#00000000");

    // layout dimensions
    public int layoutWidth, layoutHeight;

    // shadow size (in height)
    public int shadowSize = 0;

    // current shadow alpha
    public float shadowAlpha = 1.0f;

    // whether the shadow is enabled
    public boolean shadowEnabled;

    // animates shadow alpha
    public ObjectAnimator shadowAnimator;

    // property for alpha's getter/setter
    public static Property SHADOW_ALPHA_PROPERTY = new Property<DrawShadowFrameLayout, Float>(Float.class, "shadowAlpha")
    {
        @Override
        public Float get(DrawShadowFrameLayout layout)
        {
            return layout.shadowAlpha;
        }

        @Override
        public void set(DrawShadowFrameLayout layout, Float value)
        {
            // Written by shadowAnimator on each animation frame and read by draw.
            layout.shadowAlpha = value;
            ViewCompat.postInvalidateOnAnimation(layout);
        }
    };

    // shadow paint
    public Paint shadowPaint = null;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attrSetTwelve, 0, 0);

        try {
            shadowSize = a.getDimensionPixelSize(0, 0);
            shadowEnabled = a.getBoolean(1, true);
        }
        finally {
            a.recycle();
        }

        // Marked as not drawing when there is no shadow, so the framework may skip this view's own
        // draw pass.
        setWillNotDraw(!shadowEnabled || shadowSize == 0);

        // paint for elevation visual
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setDither(true);
    }

    /**
     * Sets the shadow to an enabled or disabled state for the view's elevation, optionally animating the alpha.
     * @param enabled the elevation is enabled (e.g. alpha 1) or disabled (alpha 0)
     * @param animate whether to animate the change
     */
    public void animateShadow(boolean enabled, boolean animate)
    {
        shadowEnabled = enabled;

        // stop current animation
        if (shadowAnimator != null)
        {
            // Cancelled first so two animators never write shadowAlpha at once. A new animator
            // runs 0 to 1 when enabling and 1 to 0 when disabling.
            shadowAnimator.cancel();
            shadowAnimator = null;
        }

        // animate? (if shadow size isn't 0)
        if (animate && shadowSize != 0)
        {
            // animate alpha via "shadowAlpha" property
            shadowAnimator = ObjectAnimator.ofFloat(this, SHADOW_ALPHA_PROPERTY,
                    enabled ? 0.0f : 1.0f, !enabled ? 0.0f : 1.0f);

            // set duration
            shadowAnimator.setDuration(1000);

            // go!
            shadowAnimator.start();
        }
        else
        {
            shadowAlpha = 1.0f;
        }

        ViewCompat.postInvalidateOnAnimation(this);

        // set will draw
        setWillNotDraw(!shadowEnabled || shadowSize == 0);
    }

    /**
     * Adjusts the shadow parameters in response to a resize event (e.g. new width/height).
     */
    public final void updateShadowGradient()
    {
        // set the gradient shader on the paint
        shadowPaint.setShader(new LinearGradient(0, layoutHeight, 0, layoutHeight - shadowSize,
                new int[] {SHADOW_DARK, SHADOW_LIGHT, SHADOW_CLEAR},
                new float[] {0.0f, 0.5f, 1.0f},
                Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // if we need to draw a shadow
        if (shadowEnabled && shadowSize > 0)
        {
            // change alpha which might be adjusted due to animation
            shadowPaint.setAlpha((int) (shadowAlpha * 0xFF));

            // Full-width band from layoutHeight - shadowSize to the bottom. shadowAlpha 0.5 gives
            // paint alpha 127.
            canvas.drawRect(0, layoutHeight - shadowSize, layoutWidth, layoutHeight - 0, shadowPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // save new dimensions
        layoutWidth = w;
        // The gradient depends on the height, so it is rebuilt on each resize. Height 200 with
        // shadowSize 8 runs from dark at y 200 to clear at y 192.
        layoutHeight = h;

        // update shadow gradient
        updateShadowGradient();
    }

    public void setShadowVisible(boolean enabled)
    {
        // Switches at once, without animating.
        animateShadow(enabled, false);
    }
}
