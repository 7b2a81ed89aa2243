/*
 * Cross-fades from a start drawable to an end drawable. Both are mutated so that alpha changes do
 * not affect shared state, and this drawable is registered as their callback so their
 * invalidations and schedules pass through it. setProgress stores a value and invalidates. The
 * next draw turns it into alphas and then sets progress to null, so later draws reuse whatever
 * alpha the children last received. Bounds, level and state are forwarded to both children, and
 * this drawable's own alpha and color filter are ignored.
 */
package com.valreVel.graphics;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class TransitionFadingDrawable extends Drawable implements Drawable.Callback {
	public Float progress = 0.0f;
	public float fraction; 
	public int alpha;
	public Drawable startDrawable = null;
	public Drawable endDrawable = null;
	
	public TransitionFadingDrawable(Resources res, int srcDrawableResId, Drawable dstDrawable) {
		this(res.getDrawable(srcDrawableResId), dstDrawable);
	}
	
	public TransitionFadingDrawable(Drawable srcDrawable, Drawable dstDrawable) {
		super();
		this.startDrawable = srcDrawable.mutate();
		this.endDrawable = dstDrawable.mutate();
		startDrawable.setCallback(this);
		endDrawable.setCallback(this);
	}
	
	public void setProgress(float newProgress) {
		progress = newProgress;
		invalidateSelf();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (progress != null) {
			// The start fades out over the first third of progress: 0.2 gives a fraction of 0.4
			// and an alpha of 102, and from 1/3 onward the alpha is 0.
			fraction = 1.0f - 3.0f * (progress.floatValue());
			fraction = Math.min(1.0f, Math.max(0.0f, fraction));
			alpha = Math.round(255.0f * fraction);
			startDrawable.setAlpha(alpha);
		}
		startDrawable.setBounds(getBounds());
		startDrawable.draw(canvas);
		
		if (progress != null) {			
			// The end fades in at the same rate and is at full alpha from progress 1/3 on: 0.2
			// gives 0.6 and an alpha of 153.
			fraction = 3.0f * (progress.floatValue());
			fraction = Math.min(1.0f, Math.max(0.0f, fraction));
			alpha = Math.round(255.0f * fraction);
		}
		if (endDrawable.isVisible()) {
			// For a LayerDrawable, each visible layer gets the alpha and the full bounds directly,
			// instead of the layer drawable's own layout and offsets.
			if (endDrawable instanceof LayerDrawable) {
				LayerDrawable ld = (LayerDrawable)endDrawable;
				for (int i = 0; i < ld.getNumberOfLayers(); i++) {
					Drawable layer = ld.getDrawable(i);
					if (layer.isVisible()) {
						if (progress != null) {
							layer.setAlpha(alpha);
						}
						layer.setBounds(getBounds());
						layer.draw(canvas);
					}
				}
			} else {
				if (progress != null) {
					endDrawable.setAlpha(alpha);
				}
				endDrawable.setBounds(getBounds());
				endDrawable.draw(canvas);
			}
		}
		
		progress = null;
	}

	@Override
	public int getIntrinsicHeight() {
		return startDrawable.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return startDrawable.getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		return Drawable.resolveOpacity(startDrawable.getOpacity(), endDrawable.getOpacity());
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		startDrawable.setBounds(bounds);
		endDrawable.setBounds(bounds);
	}

	@Override
	public boolean onLevelChange(int level) {
		boolean changed = startDrawable.setLevel(level);
		changed |= endDrawable.setLevel(level);
		return changed;
	}

	@Override
	public boolean onStateChange(int[] state) {
		boolean changed = false;

		if (startDrawable.isStateful()) {
			changed |= startDrawable.setState(state);
		}
		if (endDrawable.isStateful()) {
			changed |= endDrawable.setState(state);
		}
		return changed;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(what);
	}
}
