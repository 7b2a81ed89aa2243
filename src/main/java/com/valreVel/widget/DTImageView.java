/*
 * An image view that adds four things to the normal image: an extra drawable centred under the
 * main one, a pressed-state drawable drawn either under or over the image, a fixed alpha, and a
 * spin of the main drawable around the centre of its bounds. onSizeChanged works out the layout:
 * it sets the main drawable's bounds, centres the extra drawable and fits the pressed drawable
 * into a centred square. onDraw draws the layers in order and calls advanceRotation on each frame
 * while spinning. It then invalidates itself, which is what keeps the animation running.
 * startRotation must run first to reset the phase timing, and for CENTER_CROP onMeasure derives
 * one side from the drawable's aspect ratio.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.valreVel.cloudPlayer.R;

public class DTImageView extends AppCompatImageView {

	
	

	public DTImageView(Context context, AttributeSet attrs)  {

		// Passes a default style of 0 to the three-argument constructor.
		this(context, attrs, 0);
	}
	
	public DTImageView(Context context, AttributeSet attrs, int defStyle) {
       
		// The superclass gets no defStyle; defStyle is used only for the attribute lookup below.
		super(context, attrs);
		
		// Attributes are read by index from attrSetSix.
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.attrSetSix, defStyle, 0);
		
		try {	
		    
			innerDrawable	=	a.getDrawable(1);
			alphaFraction	=	a.getFloat(0, -1.f);
			// A fraction of 0.5 gives round(127.5) = 128. A missing attribute gives -1, and onDraw
			// and onSizeChanged treat -1 as "leave the drawable's alpha untouched".
			alpha		=	alphaFraction >= 0.f ? Math.round(alphaFraction * 255.f) : -1;
		
		    showPressed		=	a.getBoolean(2, false);
		    pressedOnTop	=	a.getBoolean(4, true);
		    
	        // If no pressed drawable is set, the pushstate drawable resource is used.
	        if (a.hasValue (3)) {
	             pressedDrawable = a.getDrawable(3);
	        } else {
	        	
	        	pressedDrawable = getResources().getDrawable(com.valreVel.androidPlayer.R.drawable.pushstate);
	        }		
		    
		} catch (OutOfMemoryError t) {
			
		} finally {
		
        	// Recycling sits in finally, so the TypedArray is released even when decoding fails.
        	a.recycle();
		}
	}
	
	public Drawable pressedDrawable = null;
	
    public boolean showPressed;
    public boolean pressedOnTop;
    public boolean autoRotate = false;
    
    /**
     * spinAngle is the current animated angle in degrees. advanceRotation recomputes it from the
     * interpolator on every frame.
     */
    public float spinAngle = 0.f;
    /**
     * Milliseconds used so far in the current phase; it is clamped to phaseDuration.
     */
    public float phaseElapsed = 0.f;
    public float phaseDuration = 1333.f;
    /**
     * baseDuration is the duration passed to startRotation. When loopMode is 1, phaseDuration is
     * rebuilt from it at each phase end.
     */
    public float baseDuration = 1333.f;
    /**
     * +1 runs a phase from 0 to 360 degrees, -1 runs it from 360 back to 0.
     */
    public int direction = 1;
    
    /**
     * Chooses what happens at the end of a phase: 0 replays forward, 1 alternates direction, 2
     * switches to reverse. Any other value keeps the direction unchanged.
     */
    public int loopMode = 0;
    
    public Interpolator interpolator = new AccelerateDecelerateInterpolator();
    
    /**
     * A fixed angle added to spinAngle on every draw; it is never animated.
     */
    public float baseRotation = 0.f;
    public float rotationDegrees, pivotX, pivotY;
    
    public float alphaFraction = 0.f;
    public int	alpha = -1;
    
    public Drawable innerDrawable = null;
    
    public final void centerInnerDrawable (int w, int h) {
    	
    	// The extra drawable keeps its intrinsic size. For w=100, h=80 and a 30x30 drawable,
    	// x=50-15=35 and y=40-15=25. The division is done on ints before the rounding, so w=101
    	// still gives 50.
    	int iw = innerDrawable.getIntrinsicWidth();
    	int ih = innerDrawable.getIntrinsicHeight();
    	
    	int x 	= Math.round(w/2 - iw/2);
    	int y 	= Math.round(h/2 - ih/2);
    				
    	innerDrawable.setBounds(x, y, x + iw, y + ih);
    }
  	
	/**
	 * Set by onSizeChanged when a main drawable exists. While it is null, onDraw neither rotates
	 * nor resets the drawable's bounds.
	 */
	public Rect bounds = null;
	
	public final boolean isRotating () {
		
		// The view counts as rotating while the auto spin is on, a spin angle is left over, or a
		// fixed base rotation is set.
		return autoRotate || spinAngle != 0.f || baseRotation != 0.f;
	}
	
    public boolean pressed = false;
    
	@Override
	public void drawableStateChanged () {
		
		super.drawableStateChanged ();
		
		if (showPressed) {
			
			int[] state = getDrawableState ();
		   
			boolean changePressed = false;
			
			// Scans the current state set for state_pressed. The view redraws only when the
			// pressed flag actually changes.
			for (int i: state) {
				
				if (i == android.R.attr.state_pressed) {
					changePressed = true;
					break;
				}
			}
			
			if (changePressed != pressed) {
				pressed = changePressed;
				invalidate ();
			}
	    }
	}
    
    public void startRotation (boolean autoRotate, float duration, boolean reset) {
    	
    	this.autoRotate = autoRotate;
    	// Each start begins a fresh phase, going forward, with the given duration as both the
    	// current and the base length.
    	this.phaseElapsed = 0.f;
    	this.phaseDuration =
    	this.baseDuration = duration;
    	this.direction = 1;
    	
    	if (reset) {
        	this.spinAngle = 0.f;
    	}
   		// Stamps the time now, so the first frame's delta is measured from this call and not from
   		// an older animation.
   		lastFrameTime	= System.currentTimeMillis();
   	    
   	    invalidate ();
    }
    
    public void setAutoRotate (boolean autoRotating) {
    	
    	// Restarts with the stored base duration and always resets the angle to 0.
    	startRotation (autoRotating, this.baseDuration, true);
    }
    
    public boolean getAutoRotate () {
    	return this.autoRotate;
    }
    
	/**
	 * A lastFrameTime of 0 means no frame has been timed yet, so the first advanceRotation only
	 * records the time.
	 */
	public double lastFrameTime = 0, frameTime = 0;
	
    public float frameDelta = 0, phaseProgress = 0;
    
    public final void advanceRotation () {

    	frameTime = System.currentTimeMillis();
		
		if (lastFrameTime == 0) {
			lastFrameTime = frameTime;
			return;
		} else {
			// The delta is clamped to 1..299 ms. A 2-second pause therefore advances the phase by
			// 299 ms, and two frames in the same millisecond still advance it by 1.
			frameDelta = Math.max (1.f, Math.min (299.f, (float)(frameTime - lastFrameTime)));
			lastFrameTime = frameTime;
		}
		
    	// Clamping the elapsed time keeps progress within 0..1.
    	phaseElapsed 	= Math.min(phaseDuration, phaseElapsed + frameDelta);
    	
   		// With phaseDuration 1333 and 666.5 ms elapsed, progress is 0.5 in either direction. A
   		// reverse phase starts at 1 and falls to 0.
   		phaseProgress = direction > 0 ? phaseElapsed / phaseDuration : 1 - (phaseElapsed / phaseDuration);
   		
   		// The accelerate-decelerate curve maps 0.5 to 0.5, which gives 180 degrees.
   		spinAngle 	= 360.f * interpolator.getInterpolation (phaseProgress);
    	
		if (phaseElapsed >= phaseDuration) {
		
			if (loopMode == 0) {
				direction	= 1;
			} else if (loopMode == 1) {
				// With loopMode 1, a finished forward phase switches to reverse and keeps the full
				// baseDuration. A finished reverse phase switches to forward with half of it, so
				// 1333 ms becomes 666.5 ms.
				phaseDuration = direction > 0 ? baseDuration : baseDuration * 0.5f; 
				direction	*= -1;
			} else if (loopMode == 2) {
				direction = -1;
			}

    		phaseElapsed = 0.f;
		}
    }

    @Override
    public void onDraw(Canvas canvas) {
    
    	// With pressedOnTop false, the pressed drawable is drawn first so the image covers it.
    	if (showPressed && pressed && ! pressedOnTop && pressedDrawable != null) {
    		pressedDrawable.draw (canvas);
    	}
    	
    	Drawable d = getDrawable ();
   	
    	
    	// Alpha is applied again on each draw, not only in onSizeChanged and setDtAlpha.
    	if (d != null && alpha != -1) {
    		d.setAlpha (alpha);
    	}
    	
    	// The extra drawable is drawn before canvas.save, so it never rotates.
    	if (innerDrawable != null) {
    		
    		innerDrawable.draw (canvas);
    	}
    	
    	canvas.save ();
    	
    	if (bounds != null && isRotating ()) {
    		
    		// A base rotation on its own leaves spinAngle as it is; the animation only advances
    		// while spinning.
    		if (autoRotate || spinAngle != 0.f) {
    			advanceRotation ();
    		}
		
    		// The pivot is the centre of bounds. Bounds of (10,20,110,120) give a pivot of
    		// (60,70).
    		pivotX 	= Math.round((bounds.right + bounds.left) * 0.5f);
    		pivotY 	= Math.round((bounds.bottom + bounds.top) * 0.5f);
    		
    		canvas.rotate (rotationDegrees = spinAngle + baseRotation, pivotX, pivotY);
    	}
    	
	    // When an extra drawable is present, the main drawable is drawn straight at bounds and the
	    // image view's own drawing is bypassed. Otherwise the superclass draws it.
	    if (innerDrawable != null && d != null) {

	    	if (bounds != null) d.setBounds (bounds);
	    	d.draw (canvas);
	    
    	} else {

    		super.onDraw (canvas);
    	}

    	// The canvas is restored before the top pressed drawable is drawn, so that drawable is
    	// never rotated.
    	canvas.restore ();
    	
    	if (showPressed && pressed && pressedOnTop && pressedDrawable != null) {
    		pressedDrawable.draw (canvas);
    	}
	    
	    // Invalidating again each frame is what drives the spin.
	    if (autoRotate || spinAngle != 0.f) invalidate ();
	    
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

    	//  Cropping can reduce the dimensions if the image is wide in one direction
    	//  and neither LayoutParams.width or LayoutParams.height is locked.
    	
		if (getScaleType () == ScaleType.CENTER_CROP && getDrawable () != null) {
		    	
	        // Available sizes come from the specs; a positive fixed layout size lowers them
	        // further.
	        int availW = MeasureSpec.getSize(widthMeasureSpec);
	        int availH = MeasureSpec.getSize(heightMeasureSpec);
	        
	        ViewGroup.LayoutParams layoutParams	 = getLayoutParams();
	        
	        if (layoutParams.width > 0) {
	        	
	        	if (layoutParams.width < availW) {
	        		availW = layoutParams.width;
	        	}
	        }
	        
	        if (layoutParams.height > 0) {
	        	
	        	if (layoutParams.height < availH) {
	        		availH = layoutParams.height;
	        	}
	        }
        
	        Drawable d = getDrawable ();
	        
	        int nativeW = d.getIntrinsicWidth();
	        int nativeH = d.getIntrinsicHeight();
	        
	        int w, h;
	        
	        // With a match-parent or fixed width, the width is taken and the height follows the
	        // drawable's aspect ratio. A width of 400 and a 200x100 drawable give h=200. Otherwise
	        // the height is taken and the width is derived: a height of 300 gives w=600.
	        if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || layoutParams.width > 0) {
	        	
	        	w = availW;
	        	h = Math.round(w * ((float)nativeH/(float)nativeW));
	            // The derived height is raised to the suggested minimum if it falls below it.
	            if (h < getSuggestedMinimumHeight()) h = getSuggestedMinimumHeight();
	        	
	        } else {
	        	
	        	h = availH;
	        	w = Math.round(h * ((float)nativeW/(float)nativeH));
	        	
	            if (w < getSuggestedMinimumWidth()) w = getSuggestedMinimumWidth();
	        }
	            
	        setMeasuredDimension(w, h); 		
			
		} else {
			
	        // For all other scale types the view measures normally, then clamps each side to
	        // getMaxWidth and getMaxHeight.
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			int mw = getMaxWidth();
			int mh = getMaxHeight();
			
			if (w > mw || h > mh) {
				setMeasuredDimension (w > mw ? mw : w, h > mh ? mh : h);
			}
		}
    }
    
    

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {

    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	if (innerDrawable != null) {
    		
    		// The extra drawable is centred again for the new size.
    		centerInnerDrawable (w, h);
    	} 
    	
    	Drawable d = getDrawable ();
    	
    	if (d != null) {

    		// The main drawable is capped to the area inside the padding and centred in it. The
    		// bounds are measured from that area's origin, without adding the padding. For w=200,
    		// h=100, no padding and a 300x50 drawable, the bounds are (0,25,200,75).
    		int contentW = w - getPaddingLeft() - getPaddingRight();
    		int contentH = h - getPaddingTop() - getPaddingBottom();
    		
    		int iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();

    		iw = Math.min(iw, contentW); ih = Math.min(ih, contentH);
    		
    		int x 	= Math.round(contentW/2 - iw/2);
    		int y 	= Math.round(contentH/2 - ih/2);
    					
    		bounds = new Rect(x, y, x + iw, y + ih);
    	}

    	if (d != null && alpha != -1) {
    		d.setAlpha (alpha);
    	}
    	
    	// The pressed drawable gets the largest centred square. For w=100 and h=60 the else branch
    	// gives an offset of 20 and bounds (20,0,80,60).
    	if (showPressed && pressedDrawable != null) {

	    	if (w == h) {
	    		pressedDrawable.setBounds (0, 0, w, h);
	    	} else if (w < h) {
	    		int x = Math.round((h - w)/2);
	    		pressedDrawable.setBounds (0, x, w, x + w);
	    	} else {
	    		int y = Math.round((w - h)/2);
	    		pressedDrawable.setBounds (y, 0, y + h, h);
	    	}
    	}
    }
    
    public void setInnerSrc (int resId) {
    	
    	// A negative resId removes the extra drawable.
    	if (resId >= 0) {
	    	innerDrawable = getContext().getResources().getDrawable(resId);
	    	
	    	// If the view is already laid out, the drawable is centred now; otherwise
	    	// onSizeChanged centres it later.
	    	if (getWidth() > 0) {
	    		centerInnerDrawable (getWidth(), getHeight());
	    	}
    	} else {
    		innerDrawable = null;
    	}
    	
    	requestLayout();
    }
    
    public void setShowPressed (boolean pressed) {
    
    	showPressed = pressed;
    	invalidate ();
    }

    public void setDtAlpha (float a) {
    	// The fraction is clamped to 0..1 and stored, then converted to the int overload. For
    	// example, 0.4 becomes round(102.0) = 102.
    	setDtAlpha (alpha = Math.round(255 *
    			(alphaFraction = Math.min(1.f, Math.max (0.f, a)))
    	));
    }
    
    public void setDtAlpha (int a) {
    
    	// The value is clamped to 0..255 and applied to the current drawable immediately.
    	alpha = Math.min(255, Math.max(0, a));
    	
    	Drawable d = getDrawable ();
    	
    	if (d != null) {
    		d.setAlpha (alpha);
    	}
    	
    	invalidate (); 
    }
}
