/*
 * An image view that toggles its checked state on click and, while checked, dims its image with a
 * translucent black layer and draws a checkmark drawable centered at 70% of the view's size. The
 * checked state is merged into the view's drawable state so state-list drawables follow it, and
 * the view is registered as the checkmark's callback so its invalidations and animations reach the
 * screen. The checkmark bounds are recomputed after each measure and size change.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckableImageView extends AppCompatImageView implements Checkable {
	public boolean checked = false;

	public static final int[] checkedStateSet = new int[] {
        android.R.attr.state_checked
    };

	public Drawable checkmark;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCheckedAnimated(boolean checked, boolean animated) {
       // Nothing happens when the state doesn't change. The checkmark animation starts only when
       // checking with animation on; unchecking, or checking without animation, just redraws.
       if (this.checked != checked) {
           this.checked = checked;
           refreshDrawableState();
           if (checkmark != null) {
        	   if (this.checked && animated && (checkmark instanceof Animatable)) {
        		   ((Animatable)checkmark).start();
        	   } else {
        		   invalidate();
        	   }
           }
       }	
    }

	public final void updateCheckmarkBounds(int w, int h) {
		if (checkmark == null) return;
		// For a 100 x 60 view the checkmark is 70 x 42, placed at (15, 9).
		int rw = (int)(0.7d * (double)w);
		int rh = (int)(0.7d * (double)h);

		int lx = (w-rw)/2;
		int ty = (h-rh)/2;
		checkmark.setBounds(lx, ty, lx+rw, ty+rh);
		invalidate();
	}

	/**
     * Dims the image and draws the checkmark on top of it while checked.
     */
    @Override
    public void draw(Canvas canvas) {
 		super.draw(canvas);
        // Nothing is overlaid when there is no image, no checkmark, or the view is unchecked.
        if (getDrawable() == null || checkmark == null || !checked) return;
 		// Black at alpha 0x90, 144 out of 255, dims the image under the checkmark.
 		canvas.drawARGB(0x90, 0, 0, 0);
 		try {
 			checkmark.draw(canvas);
 		} catch (OutOfMemoryError e) {
 			// the checkmark is skipped if drawing it runs out of memory
 		}
    }

    /** @see View#drawableStateChanged() */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (checkmark != null && checkmark.isStateful()) {
            checkmark.setState(getDrawableState());
            invalidate();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (checkmark != null) {
			checkmark.jumpToCurrentState();
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The extra slot is reserved so state_checked can be merged into the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bounds follow every measure as well as size changes, so a checkmark set later still gets
        // sized on the next layout pass.
        updateCheckmarkBounds(getMeasuredWidth(), getMeasuredHeight());
	}

    @Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateCheckmarkBounds(w, h);
	}

    public void setChecked(boolean checked) {
        setCheckedAnimated(checked, false);
    }

    public void setCheckmarkDrawable(Drawable d) {
        // Setting the same drawable again does nothing. Otherwise the old checkmark loses its
        // callback and any scheduled frames before the new one is attached.
        if (d == checkmark) {
            return;
        }
        if (checkmark != null) {
            checkmark.setCallback(null);
            unscheduleDrawable(checkmark);
        }
        checkmark = d;
        if (checkmark != null) {
            checkmark.setCallback(this);
            if (checkmark.isStateful()) {
                checkmark.setState(getDrawableState());
            }
        }
        // The layout request runs another onMeasure, which gives the new checkmark its bounds.
        requestLayout();
        invalidate();
    }

    @Override
	public void setOnClickListener(final View.OnClickListener listener) {
    	// The view toggles before the caller's listener runs, so the listener sees the new state.
    	// Clicks toggle only after this method has been called, even if it was passed a null
    	// listener.
    	super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggle();
				if (listener != null) {
					listener.onClick(view);
				}
			}
    	});
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
	public boolean verifyDrawable(Drawable drawable) {
        // Accepting the checkmark here lets its invalidations and animation frames through to this
        // view.
        return super.verifyDrawable(drawable) || drawable == checkmark;
    }

 }
