package com.valreVel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Title strip over a ViewPager: one title per page, the current one highlighted, with an arrow
 * under it pointing at the page. A title tap turns the pager to its page. The pager's owner passes
 * the page change callbacks on to it.
 */
public class DTPagerHeader extends LinearLayout {
    private static final int COLOR_SELECTED = Color.WHITE;
    private static final int COLOR_NORMAL = 0x99FFFFFF;

    private ViewPager mPager = null;
    private int mSelected = 0;
    private float mScrollOffset = 0.0f;

    /** Arrow height as a share of its full height: 0 hidden, 1 shown. */
    private float mArrowScale = 1.0f;
    private boolean mHidingArrow = false;
    private ValueAnimator mArrowAnimator = null;
    private final Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrowPath = new Path();
    private final float mArrowSize;

    public DTPagerHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mArrowPaint.setColor(Color.WHITE);
        mArrowPaint.setStyle(Paint.Style.FILL);
        mArrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void attachPager(ViewPager pager, int startPage, String[] titles) {
        mPager = pager;
        removeAllViews();
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                TextView tv = new TextView(getContext());
                tv.setText(titles[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setSingleLine(true);
                final int page = i;
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPager != null) {
                            mPager.setCurrentItem(page);
                        }
                    }
                });
                addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
            }
        }
        if (pager.getAdapter() != null && startPage >= 0 && startPage < pager.getAdapter().getCount()) {
            pager.setCurrentItem(startPage, false);
        }
        select(startPage);
    }

    private void select(int page) {
        mSelected = page;
        mScrollOffset = 0.0f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == page ? COLOR_SELECTED : COLOR_NORMAL);
            }
            child.setSelected(i == page);
        }
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
            select(mPager.getCurrentItem());
        }
    }

    public void onPageScrolled(int position, float offset, int offsetPx) {
        // the arrow follows the pages as they move
        mSelected = position;
        mScrollOffset = offset;
        invalidate();
    }

    public void onPageSelected(int position) {
        select(position);
    }

    /** Shows the arrow, growing it to full height over the given time after the delay (ms). */
    public void growArrow(int delay, float duration) {
        mHidingArrow = false;
        animateArrow(1.0f, delay, (long) duration);
    }

    /** Hides the arrow, shrinking it over the given time after the delay (ms). */
    public void reduceArrow(int delay, int duration) {
        mHidingArrow = true;
        animateArrow(0.0f, delay, duration);
    }

    public boolean isHidingArrow() {
        return mHidingArrow;
    }

    private void animateArrow(float target, int delay, long duration) {
        if (mArrowAnimator != null) {
            mArrowAnimator.cancel();
            mArrowAnimator = null;
        }
        if (duration <= 0 && delay <= 0) {
            mArrowScale = target;
            invalidate();
            return;
        }
        mArrowAnimator = ValueAnimator.ofFloat(mArrowScale, target);
        mArrowAnimator.setStartDelay(Math.max(0, delay));
        mArrowAnimator.setDuration(Math.max(0, duration));
        mArrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mArrowScale = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mArrowAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int count = getChildCount();
        if (count == 0 || mArrowScale <= 0.0f) {
            return;
        }
        int page = Math.max(0, Math.min(mSelected, count - 1));
        View child = getChildAt(page);
        float center = (child.getLeft() + child.getRight()) / 2.0f;
        if (page + 1 < count && mScrollOffset > 0.0f) {
            View next = getChildAt(page + 1);
            float nextCenter = (next.getLeft() + next.getRight()) / 2.0f;
            center += (nextCenter - center) * mScrollOffset;
        }
        float h = mArrowSize * mArrowScale;
        float bottom = getHeight();
        mArrowPath.reset();
        mArrowPath.moveTo(center - mArrowSize, bottom);
        mArrowPath.lineTo(center + mArrowSize, bottom);
        mArrowPath.lineTo(center, bottom - h);
        mArrowPath.close();
        canvas.drawPath(mArrowPath, mArrowPaint);
    }
}
