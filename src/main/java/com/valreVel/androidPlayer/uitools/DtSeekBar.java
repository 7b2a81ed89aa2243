/*
 * A SeekBar that paints its own background, left cap, fill and knob bitmaps, and adds fine
 * seeking. The fine seeking works like this: once the finger is dragged above the bar, horizontal
 * movement is scaled down around the x where that drag began. onSizeChanged must set the drawable
 * bounds before draw runs, because draw reads the width and height from mBackground. setEnabled
 * only blocks touches and hides the knob, and touches on a blocked bar show a toast instead.
 */
package com.valreVel.androidPlayer.uitools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Toast;

import com.valreVel.androidPlayer.MusicUtils;
import com.valreVel.androidPlayer.R;

public class DtSeekBar extends SeekBar
{

	private Drawable mLeftCap;
	private Bitmap mNormalKnob, mPressedKnob;
	private Drawable mBackground;
	Context c;
	private Drawable mFill;
	private final static String TAG = "DtSeekBar";
	
	/**
	 * The fields below are set in onTouchEvent and read in draw, and they are reset on ACTION_UP.
	 */
	private volatile boolean mDrawPressedKnob = false;
	private volatile boolean mAreFiltering = false;
	private volatile float mAnchorPoint;
	
	protected final int HALF_FILTER_POINT = 100;
	protected final int QUARTER_FILTER_POINT = 200;
	protected final int TEN_PERCENT_POINT = 400;
	
	Toast cantSeekMessage = null;
	boolean mSeekEnabled = true;
	
	public DtSeekBar(Context context)
	{
		super(context);
		c = context;
		loadResources();
	}

	public DtSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		c = context;
		loadResources();
	}

	public DtSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		c = context;
		loadResources();
	}
	
	
	private void loadResources()
	{
		Resources res = getResources();
		mFill = res.getDrawable(R.drawable.seekbar_fill);
		mBackground = res.getDrawable(R.drawable.seekbar_bg);
		mLeftCap = res.getDrawable(R.drawable.seekbar_leftcap);
		mNormalKnob = BitmapFactory.decodeResource(res, R.drawable.seekbar_thumb_normal );
		mPressedKnob = BitmapFactory.decodeResource(res, R.drawable.seekbar_thumb_pressed );
		cantSeekMessage = MusicUtils.makeToast(c, R.string.twistto_cant_seek, Toast.LENGTH_SHORT);
	}
	
	public boolean onTouchEvent (MotionEvent evt)
	{	
		if (!mSeekEnabled)
		{
			cantSeekMessage.cancel();
			cantSeekMessage.show();
			
			return (true);
		}
		
		float filter;
		
		// getY is negative above the view's top edge, so filtering starts once the finger is more
		// than 100 px above the bar. The anchor keeps the x at that moment.
		if (!mAreFiltering && (evt.getY() * -1) > HALF_FILTER_POINT)
		{
			mAreFiltering = true;
			mAnchorPoint = evt.getX();
		}
		
		if (mAreFiltering)
		{
			filter = 1.0f;
			int posY = (int)evt.getY() * -1;

			// Higher bands slow the knob more: above 400 px the factor is 0.1, above 200 px it is
			// 0.25, and above 100 px it is 0.5. Coming back within 100 px ends filtering, so raw x
			// is used again.
			if (posY > TEN_PERCENT_POINT)
				filter = 0.1f;
			else if (posY > QUARTER_FILTER_POINT)
				filter = 0.25f;
			else if (posY > HALF_FILTER_POINT)
				filter = 0.5f;
			else
				mAreFiltering = false;
			
			
			if (mAreFiltering)
			{
				float offset = evt.getX() - mAnchorPoint;
				offset *= filter;
				
				// Example: anchor 100, finger at x 180 and 250 px up. The offset is 80 × 0.25 =
				// 20, so the event is moved to x 120.
				evt.setLocation(mAnchorPoint+offset, evt.getY());
			}
		}
		
		// super sees the rewritten event, so progress follows the scaled x rather than the finger.
		super.onTouchEvent(evt);
		
		if (evt.getAction() == MotionEvent.ACTION_DOWN)
			mDrawPressedKnob = true;

		// Both flags are cleared so the next gesture starts unfiltered. invalidate redraws the
		// normal knob.
		if (evt.getAction() == MotionEvent.ACTION_UP)
		{
			mDrawPressedKnob = false;
			mAreFiltering = false;
			invalidate();
		}
		
		return true;
	}
	
	/**
	 * The bounds exclude padding because draw translates the canvas by the padding before drawing.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		int right = w - getPaddingRight()-getPaddingLeft();
		int bottom = h - getPaddingBottom()-getPaddingTop();
		if( mBackground != null )
			mBackground.setBounds(0, 0, right, bottom );
		if( mLeftCap != null )
			mLeftCap.setBounds(0, 0, mLeftCap.getIntrinsicWidth(), bottom);
	}
	
	/**
	 * The view itself stays enabled. onTouchEvent shows the toast instead of seeking, and draw
	 * skips the knob.
	 */
	public void setEnabled(boolean enabled)
	{
		mSeekEnabled = enabled;
	}
	
	
	public void draw( Canvas c )
	{
		int paddingTop = this.getPaddingTop();
		int paddingLeft = this.getPaddingLeft();
		int paddingRight = this.getPaddingRight();
		int w = mBackground.getBounds().right;
		int h = mBackground.getBounds().bottom;
		
		c.save();
		
		c.translate( paddingLeft, paddingTop );
		mBackground.draw( c );
		mLeftCap.draw( c );
		
		c.restore();
		
		Bitmap thumb = mDrawPressedKnob?mPressedKnob:mNormalKnob;

		// The knob's left edge can travel over the bar width minus the knob width.
		int knobAdjustment = w - thumb.getWidth();
		
		float prog = (float)getProgress();
		float max = (float)getMax();
		float percent = prog/max;
		
		// Example: w 300, knob 30, cap 10, progress 50 of 100. fillRight is floor(270 × 0.5) =
		// 135, and the fill is 135 − 10 + 15 = 140 wide. Drawn after a 10 px shift, it ends at
		// 150, the knob centre.
		int fillRight = (int)Math.floor(knobAdjustment*percent);
		
		int fillRightLessCap = fillRight - mLeftCap.getIntrinsicWidth();
		
		fillRightLessCap += (thumb.getWidth()/2);
		c.save();
		
		c.translate( paddingLeft + mLeftCap.getIntrinsicWidth(), paddingTop );
		mFill.setBounds( 0, 0, fillRightLessCap, h );
		mFill.draw(c);
		
		

		c.restore();
		
		if (mSeekEnabled)
		{
			int thumbXLocation = paddingLeft + fillRight;
		
			if (mDrawPressedKnob )
			{
				// The pressed knob is wider than the normal one; it may overhang into the padding
				int xOverlap = (mPressedKnob.getWidth()-mNormalKnob.getWidth())/4;
			
				if( xOverlap > paddingLeft || xOverlap > paddingRight )
					Log.d( TAG, "not sufficient padding for pressed knob");
				else 
				{
					// Example: normal knob 30, pressed knob 50, so xOverlap is 5. The travel
					// becomes w + 10 − 50, and the knob starts 5 px into the left padding, keeping
					// the wider knob centred.
					knobAdjustment = w + (xOverlap*2) - mPressedKnob.getWidth();
					fillRight = (int)Math.floor( knobAdjustment*percent );
					
					thumbXLocation = fillRight + (paddingLeft - xOverlap) ;
				}
			}
			c.drawBitmap( thumb, (float)(thumbXLocation), (float)(paddingTop), new Paint());
		}
	}
}
