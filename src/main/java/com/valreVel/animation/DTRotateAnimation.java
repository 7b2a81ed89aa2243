/*
 * Rotates a view by a fixed number of degrees per frame instead of by elapsed time. The first
 * frames measure how far interpolatedTime moves per frame to choose that step. Each later
 * applyTransformation sets the rotation to mDegrees and then adds the step. initialize places the
 * pivot at the view's centre.
 */
package com.valreVel.animation;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class DTRotateAnimation
extends Animation
{
    private final static String TAG = "DTRotateAnimation";

    private float mStepDegrees = 8.0f;
    private float mDegrees     = 0.0f;
    private float mTempDegrees = 0.0f;
    /**
     * Zero means no time sample is waiting for its pair.
     */
    private float mLastTime    = 0.0f;
    private int   mTimeChecks  = 0;
    private float mPivotX      = 0.0f;
    private float mPivotY      = 0.0f;

    private final static int TIME_CHECKS = 3;

    public DTRotateAnimation()
    {
        setInterpolator(new LinearInterpolator());
    }

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Calibrates over three pairs of frames: the first frame of a pair records the time, and
        // the second converts the gap to degrees, e.g. a gap of 0.02 gives round(7.2) = 7.
        if (mTimeChecks < TIME_CHECKS) {
            if (mLastTime == 0) {
                mLastTime = interpolatedTime;
            }
            else {
                float newDegrees =  Math.round((interpolatedTime - mLastTime) * 360);
                mTempDegrees += newDegrees;
                mLastTime = 0;
                mTimeChecks++;
                if (mTimeChecks == TIME_CHECKS) {
                    // Average of the three samples, at least 1.
                    mStepDegrees = Math.max(1.0f, (float) Math.round(mTempDegrees / TIME_CHECKS));
                    // Moves the step to a divisor of 360 (capped at 30): 7 becomes 6, while 17
                    // tries 16, then 17, and stops at 18.
                    if ((360 % mStepDegrees) != 0) {
                        mStepDegrees -= 1.0f;
                        while (360 % mStepDegrees != 0 && mStepDegrees < 30)
                            mStepDegrees += 1.0f;
                    }
                    Log.d(TAG, "mStepDegrees value computed: " + mStepDegrees);
                }
            }
        }

        // Both zero means the pivot is unset, so rotate about the origin.
        if (mPivotX == 0.0f && mPivotY == 0.0f) {
            t.getMatrix().setRotate(mDegrees);
        }
        else {
            t.getMatrix().setRotate(mDegrees, mPivotX, mPivotY);
        }

        mDegrees += mStepDegrees;
        // Wraps to 0 only once the angle passes 360.
        if (mDegrees > 360.0f)
            mDegrees = 0.0f;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);

        mPivotX = resolveSize(Animation.RELATIVE_TO_SELF, 0.5f, width, parentWidth);
        mPivotY = resolveSize(Animation.RELATIVE_TO_SELF, 0.5f, height, parentHeight);
    }
}
