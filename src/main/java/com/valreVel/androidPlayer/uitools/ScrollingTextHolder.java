/*
 * A text view that scrolls its first line sideways when that line is wider than the view, with
 * MarqueeManager ticks driving it. setupScrolling runs on size and text changes; it measures the
 * line and adds or removes the view from the manager's rotation. Each tick moves the text 2 px
 * until its right end shows, then pauses, eases back to the left over 10 ticks and hands the turn
 * to the next view. Any touch holds the ticks back. A tap without a drag goes to nonDragListener.
 * The fading edges grow with the amount of hidden text.
 */
package com.valreVel.androidPlayer.uitools;

import android.content.Context;
import android.text.Layout;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.valreVel.widget.DTTextView;

import java.lang.reflect.Method;

public class ScrollingTextHolder extends DTTextView implements MarqueeView
{
    float mScroll;

    /**
     * Number of ticks used to ease back to the left edge.
     */
    final static int sResetSteps = 10;

    volatile int childWidth = 0;
    /**
     * True from reaching the right end until the ease-back finishes.
     */
    boolean aboutToReset = false;

    public void setNonDragClickListener(OnClickListener list)
    {
        nonDragListener = list;
    }

    OnClickListener nonDragListener = null;

    @Override
    protected float getLeftFadingEdgeStrength()
    {
        // Hidden pixels left of the view; e.g. 10 hidden with a 20 px fade length gives 0.5, and
        // under 2 px gives no fade.
        final int left = getScrollX();

        int length = left - mLeftEdge;

        int fadeHeight = getHorizontalFadingEdgeLength();

        if (length < 2)
            return 0.0f;

        if (length < fadeHeight)
            return 1.0f * length / fadeHeight;

        return 1.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength()
    {
        final int right = getScrollX();

        // Hidden pixels right of the view: line end minus visible right edge.
        int length = mRightEdge - (mWidth + right);

        int fadeHeight = getHorizontalFadingEdgeLength();

        if (length < 2)
            return 0.0f;

        if (length < fadeHeight)
            return 1.0f * length / fadeHeight;

        return 1.0f;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        setupScrolling();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after)
    {
        super.onTextChanged(text, start, before, after);
        setupScrolling();
    }

    boolean mScrollable = false;
    int mLeftEdge = 0;
    int mRightEdge = 0;
    int mLineWidth = 0;
    int mWidth = 0;

    /**
     * Does nothing but requestLayout until a Layout exists; only a line wider than the view
     * scrolls, and it starts from the left edge.
     */
    private void setupScrolling()
    {
        Layout l = getLayout();
        if (l != null) {
            mLeftEdge = (int) l.getLineLeft(0);
            mRightEdge = (int) l.getLineRight(0);
            mLineWidth = (int) l.getLineWidth(0);
            mWidth = this.getWidth();
            if (mLineWidth > mWidth) {
                setMovementMethod(sScrollingMethod);
                scrollTo(mLeftEdge, 0);
                mMarqueeManager.addView(this);
            }
            else {
                setMovementMethod(null);
                mMarqueeManager.removeView(this);
            }
        }
        requestLayout();
    }

    float originalPointX;
    private static final int tickAmount = 2;
    private float x;
    private boolean ignoreTap = false;
    private static final int DRAG_THRESHOLD = 20;
    AccelerateInterpolator mResetInterpolator = new AccelerateInterpolator();
    int mResetStep = 0;
    MarqueeManager mMarqueeManager;

    /**
     * A shared movement method that lets the user drag-scroll text that overflows.
     */
    static MovementMethod sScrollingMethod = new ScrollingMovementMethod()
    {

    };

    public ScrollingTextHolder(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mMarqueeManager = MarqueeManager.getInstance();
        // Registers at once; setupScrolling removes the view again if the text fits.
        mMarqueeManager.addView(this);
        try {
            // Done by reflection so the call is made only where View declares the method; any
            // failure is ignored.
            Method om = View.class.getDeclaredMethod("setOverScrollMode", Integer.TYPE);
            if (om != null) {
                om.invoke(this, /*View.OVER_SCROLL_NEVER*/ 2);
            }
        }
        catch (Exception e) {
        }
        setupScrolling();
    }

    public ScrollingTextHolder(Context context)
    {
        this(context, null, 0);
    }

    public ScrollingTextHolder(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean res = super.onTouchEvent(event);

        // Every touch pushes the next tick back by 1200 ms.
        mMarqueeManager.delayTicks(MarqueeManager.DEFAULT_PAUSE_TIME);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ignoreTap = false;
            x = event.getX();
            // Claiming DOWN makes the rest of the gesture arrive here.
            res = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap is an UP within 20 px of the DOWN x, with no MOVE that went beyond 20 px.
            if ((nonDragListener != null) &&
                (Math.abs(x - event.getX()) < DRAG_THRESHOLD) && !ignoreTap)
                nonDragListener.onClick(this);

            ignoreTap = false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(x - event.getX()) > DRAG_THRESHOLD)
                ignoreTap = true;

            res = true;
        }
        return res;
    }

    public void marqueeTick()
    {
        int position = this.getScrollX();

        if (aboutToReset) {
            mResetStep++;
            // Default AccelerateInterpolator squares its input: with a 100 px overflow, step 1
            // gives (9/10)² → 81 px past the left edge and step 10 gives 0, the left edge.
            int scrollPos = (int)
                (mLeftEdge +
                    (mLineWidth - mWidth) * mResetInterpolator.getInterpolation((sResetSteps - mResetStep) / (float) sResetSteps));
            this.scrollTo(scrollPos, 0);

            // After the last reset step the turn passes to the next view, followed by a 1200 ms
            // pause.
            if (mResetStep == sResetSteps) {
                mResetStep = 0;
                aboutToReset = false;
                mMarqueeManager.viewDidFinishAnimationLoop(this);
                mMarqueeManager.delayTicks(MarqueeManager.DEFAULT_PAUSE_TIME);
            }
        }
        else if (position >= (mRightEdge - mWidth)) {
            aboutToReset = true;
            mMarqueeManager.delayTicks(MarqueeManager.DEFAULT_PAUSE_TIME);
            mResetStep = 0;
        }
        else {
            this.scrollBy(tickAmount, 0);
        }
        this.postInvalidate();
    }

    public void reset()
    {
        // Jumps to the start without touching the reset state.
        this.scrollTo(mLeftEdge, 0);
    }
}
