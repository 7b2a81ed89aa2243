package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valreVel.cloudPlayer.R;

/**
 * Forwards its touches to a view with targetViewId found through the parent, keeping X and setting
 * Y to 0.
 */
public class DTTouchProxy extends View
{
    // id of the target view in the parent
    public int targetViewId = -1;

    // the target view
    public View targetView = null;

    /**
     * Constructor.
     *
     * @param context The context
     * @param attrs   Custom XML attributes
     */
    public DTTouchProxy(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context The context
     * @param attrs   Custom XML attributes
     */
    public DTTouchProxy(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attrSetEleven);

        try
        {
            // read the id of the target view
            targetViewId = a.getResourceId(0, -1);
        }
        finally
        {
            a.recycle();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // With no ViewGroup parent or no id there is no target. targetView keeps its earlier value
        // and touches fall back to View's handling.
        if (getParent() == null || !(getParent() instanceof ViewGroup) || targetViewId == -1)
        {
            Log.e("DTTouchProxy", "no destination");
            return;
        }

        // find the target view
        targetView = ((ViewGroup) getParent()).findViewById(targetViewId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (targetView != null)
        {
            // Changes the event in place. The target only sees horizontal movement, along its top
            // edge.
            event.setLocation(event.getX(), 0);
            return targetView.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }
}
