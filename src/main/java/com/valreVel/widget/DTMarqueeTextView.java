/*
 * A text view that scrolls its first line when that line is wider than the view. MarqueeManager
 * drives it by calling advanceFrame once per frame. updateMarquee runs on each layout and on each
 * toggle: it reads the line extents and then registers the view with the manager or removes it.
 * Each cycle creeps right 2 px per frame until the line's end is in view. It then moves back to
 * the line start over 10 interpolated steps and hands over to the manager with skipToNext and
 * scheduleNext.
 */
package com.valreVel.widget;

import android.text.Layout;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

public class DTMarqueeTextView extends TextView implements MarqueeView {

	public static MovementMethod scrollingMethod = new ScrollingMovementMethod () {};
	protected DTMarqueeTextView() {
		super(null);
	}

	@Override
	public float getLeftFadingEdgeStrength() {

		// The left fade grows with the distance scrolled past the line start. With a fade length
		// of 20 and 10 px scrolled, the strength is 0.5; under 2 px there is no fade.
		int l = getScrollX() - textLeft;
		int fadeE = getHorizontalFadingEdgeLength();
		
		if (l < 2) return 0.f;
		if (l < fadeE) return l * 1.f/fadeE;
		
		return 1.f;
	}
	
	@Override
	public float getRightFadingEdgeStrength() {

		// The right fade uses the hidden text still beyond the view's right edge, on the same
		// ramp.
		int r = textRight - (getScrollX() + viewWidth);
		int fadeE = getHorizontalFadingEdgeLength();

		if (r < 2) return 0.f;
		if (r < fadeE) return r * 1.f/fadeE;
		
		return 1.f;
	}
	
	public int		viewWidth, textLeft, textRight, textWidth;
	
	public boolean	scrolling;
	public int	step;
	

	@Override
	public void advanceFrame() {
		
		int x = getScrollX();
		
		if (scrolling) {
		
			// (10 - step)/10 falls from 0.9 at step 1 to 0 at step 10, moving the scroll from near
			// the end back to textLeft.
			scrollTo(
					(int) (textLeft + (textWidth - viewWidth) * scrollInterpolator.getInterpolation((10 - ++step) / 10.f)), 0
			);

			if (step == 10) {
				step = 0;
				scrolling = false;
				MarqueeManager.getInstance().skipToNext (this);
				MarqueeManager.getInstance().scheduleNext (1200);	
			}

		} else {
			
			// The creep stops once the scroll shows the line's right edge.
			if (x >= textRight - viewWidth) {
				scrolling = true;
				MarqueeManager.getInstance().scheduleNext (1200);
				step = 0;
			} else {
				scrollBy (2, 0);
			}
		}
				
		postInvalidate (); 
	}

	public AccelerateInterpolator scrollInterpolator;
	
	public final void updateMarquee () {
		
		Layout layout = getLayout ();
		
		if (layout == null) return;
		
		textLeft 	= (int)(layout.getLineLeft (0));
		textRight 	= (int)layout.getLineRight (0);
		textWidth 	= (int)layout.getLineWidth (0);
			
		viewWidth 	= getWidth ();
		
		// When the marquee is off, the view leaves the manager and shows the line start. Text that
		// fits is also taken out of the manager.
		if (! marqueeEnabled) {
			
			MarqueeManager.getInstance().removeMarquee (this);
			scrollTo (textLeft, 0);
			
		} else if (textWidth > viewWidth) {

			setMovementMethod (scrollingMethod);
			scrollTo (textLeft, 0);
			
			MarqueeManager.getInstance().addMarquee (this);
			MarqueeManager.getInstance().scheduleNext (1200);
			
		} else {
			
			setMovementMethod (null);
			MarqueeManager.getInstance().removeMarquee (this);
		}
	}
	
	public boolean	marqueeEnabled;
	
	public void setMarqueeEnabled (boolean	enabled) {
		
		marqueeEnabled = enabled;
		updateMarquee ();
	}
	
	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {
	
		super.onLayout(changed, left, top, right, bottom);
		updateMarquee ();
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent e) { 
		// Returning false leaves touches unconsumed, so the user cannot drag the text.
		return false;
	}

}
