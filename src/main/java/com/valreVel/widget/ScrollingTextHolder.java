/*
 * Scrolls its first text line sideways as a marquee when that line is wider than the view, with
 * frames driven by MarqueeManager. updateMarquee runs after each layout and whenever the marquee
 * flag changes. It caches the line's edges and widths, then registers or removes the view with the
 * manager. Each advanceFrame scrolls 2 pixels until the line's end is visible, then eases back to
 * the start over 10 frames. Touch input is ignored, and the fading edges follow the scroll
 * position.
 */
package com.valreVel.widget;

import android.content.Context;
import android.text.Layout;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.lang.reflect.Method;

public class ScrollingTextHolder extends DTTextView implements MarqueeView {
	
	private static MovementMethod marqueeMovement = new MarqueeMovement();
	private boolean reversing = false;
	private boolean marqueeEnabled = false;
	private int leftEdge = 0;
	private int rightEdge = 0;
	private int lineWidth = 0;
	private int viewWidth = 0;
	
	public ScrollingTextHolder(Context context) {
		this(context, null);
	}
	
	public ScrollingTextHolder(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ScrollingTextHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// disable overscroll
		try {
			// Looked up by reflection so the call is skipped where View lacks the method. Any
			// failure is swallowed, and overscroll stays as it was.
			Method method = View.class.getDeclaredMethod("setOverScrollMode", int.class);
			
			if(method!= null) {
				method.invoke(this, View.OVER_SCROLL_NEVER);
			}
		} catch(Exception ex) {
			// ignore if the method is unavailable
		}
	}
	
	public void setMarqueeEnabled(boolean marqueeEnabled) {
		this.marqueeEnabled = marqueeEnabled;
		updateMarquee();
	}
	
	// no touch events for us please
	@Override public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	AccelerateInterpolator interpolator = new AccelerateInterpolator();
	int animationStep = 0;

	// fade the left edge in only once the text has scrolled away from its start
	@Override
	protected float getLeftFadingEdgeStrength() {
		// Strength rises linearly over the first edge length of scroll. For example, with a
		// 20-pixel edge, 10 pixels past leftEdge gives 0.5, and under 2 pixels gives no fade.
		int sx = this.getScrollX() - leftEdge;
		int edgeLength = getHorizontalFadingEdgeLength();
		float strength = 1.0f;
		
		if(sx < 2) {
			strength = 0f;
		} else if(sx < edgeLength) {
			strength = 1.0f * sx / edgeLength;
		}
		
		return strength;
	}
	
	@Override
	protected float getRightFadingEdgeStrength() {
		int lastOffset = this.getScrollX() + this.viewWidth;
		// This is the number of pixels of text still hidden past the right side. The fade shrinks
		// to 0 as the end of the line comes into view.
		int distanceToEndOfText = rightEdge - lastOffset;
		int edgeLength = getHorizontalFadingEdgeLength();
		float strength = 1.0f;
		
		if(distanceToEndOfText < 2) {
			strength = 0f;
		} else if(distanceToEndOfText < edgeLength) {
			strength = 1.0f * distanceToEndOfText / edgeLength;
		}
		
		return strength;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
		int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		updateMarquee();
	}

	private void updateMarquee() {
		Layout layout = getLayout();
		
		if(layout != null) {
			leftEdge = (int) layout.getLineLeft(0);
			rightEdge = (int) layout.getLineRight(0);
			lineWidth = (int) (layout.getLineWidth(0));
			viewWidth = getWidth();
			
			if(!marqueeEnabled) {
				MarqueeManager.getInstance().removeMarquee(this);
				this.scrollTo(leftEdge, 0);
			} else if(lineWidth > viewWidth) {
				setMovementMethod(marqueeMovement);
				scrollTo(leftEdge, 0);
				MarqueeManager.getInstance().addMarquee(this);
				MarqueeManager.getInstance().scheduleNext(1200);
			} else {
				setMovementMethod(null);
				MarqueeManager.getInstance().removeMarquee(this);
			}
		}
	}
	
	@Override
	public void advanceFrame() {
		int scrollAmount = getScrollX();
			
		if(reversing) {
			animationStep += 1;
			
			// p falls from 0.9 to 0 over 10 frames, and the accelerating curve (p squared) moves
			// slowly at first. With a 200-pixel overflow, step 1 scrolls to leftEdge + 200*0.81 =
			// leftEdge + 162, and step 10 returns to leftEdge.
			float p = (float)(10 - animationStep) / 10f;
			scrollAmount = (int) (leftEdge + (lineWidth - viewWidth) * interpolator.getInterpolation(p));
			
			this.scrollTo(scrollAmount, 0);
			
			if(animationStep == 10) {
				animationStep = 0;
				reversing = false;
				MarqueeManager.getInstance().skipToNext(this);
				MarqueeManager.getInstance().scheduleNext(1200);
			}
		} else if(scrollAmount >= (rightEdge - viewWidth)) {
			reversing = true;
			MarqueeManager.getInstance().scheduleNext(1200);
			animationStep = 0;
		} else {
			this.scrollBy(2, 0);
		}
		
		this.postInvalidate();
	}
}
