/*
 * RelativeLayout that paints album art behind its children. The art is tilted by DEGREES and
 * shifted left so part of it hangs off the view, and it gets a drop shadow, a translucent white
 * frame and an optional dark separator along the bottom. onFinishInflate sizes the art from a
 * fixed layout height and moves the first child to the right of the visible art. onSizeChanged
 * recomputes the art size from the new height. setArtwork swaps the bitmap and redraws.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DTNowPlaying extends RelativeLayout {
	private static final String TAG = "DTNowPlaying";
	/**
	 * Rotation angle in degrees; dispatchDraw applies it negated, i.e. counterclockwise.
	 */
	private static float DEGREES = 5;
	/**
	 * Display density, filled in by loadResources and used to turn dp values into pixels.
	 */
	private float SCALE = 0;
	
	private Paint mAliasPaint = null;
	private Paint mFramePaint = null;
	private Paint mShadowPaint = null;
	private Bitmap mBitmap = null;
	/**
	 * Fraction of the view height the art is pushed left, e.g. 40 px on a 100 px tall view.
	 */
	private float mOffsetFactor = 0.4f;
	private int mArtSize = 0;
	private Paint mLinePaint = null;
	private boolean mUseBottomSeparator = true;
	

	public DTNowPlaying(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadResources(context);
	}
	
	public DTNowPlaying(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadResources(context);
	}
	
	public DTNowPlaying(Context context) {
		super(context);
		loadResources(context);
	}
	
	private void loadResources(Context context) {
		Resources res = getResources();
		SCALE = res.getDisplayMetrics().density;
		
		mAliasPaint = new Paint();
		mAliasPaint.setAntiAlias(true);
		mAliasPaint.setFilterBitmap(true);
		
		mShadowPaint = new Paint();
		mShadowPaint.setAntiAlias(true);
		// On many platform levels, a shadow layer on shapes is only drawn by software rendering,
		// which is why the view switches to a software layer below.
		mShadowPaint.setShadowLayer(2, 2, 2, 0xB4000000);
		
		mFramePaint = new Paint();
		mFramePaint.setStrokeWidth(0);
		mFramePaint.setAntiAlias(true);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setARGB(80, 255, 255, 255);
		
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(0);
		
		DTView.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View v = getChildAt(0);
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Only a fixed positive height qualifies; MATCH_PARENT and WRAP_CONTENT are negative and
		// skip the adjustment.
		if (lp != null && lp.height > 0) {
			int height = lp.height;
			updateArtSize(height);
			
			if (v != null) {	
				// 10 dp rounded to pixels, e.g. density 1.5 gives 15.5, truncated to 15.
				int margin = (int)(10 * SCALE + 0.5);
				
				RelativeLayout.LayoutParams rlp = 
						(RelativeLayout.LayoutParams)v.getLayoutParams();
				// Example: height 100 with offset factor 0.4 hides 40 px of the art, so the child
				// starts 60 px plus the margin from the left.
				rlp.leftMargin = ( int )( height * ( 1.0f - mOffsetFactor ) ) + margin;
				rlp.rightMargin = margin;
				v.setLayoutParams( rlp );
				requestLayout();
			}
		}
	}
	
	private void updateArtSize(int height) {
		//	leave it a bit shy of filling the full height
		mArtSize = height - (int)(2 * SCALE + 0.5);
		//
		//	for getting coordinates, this will generate the visual target rect
		//
		double s = Math.sin(Math.toRadians(DEGREES));
		// Shrinks the art so the tilted square fits. Example: height 100 at density 1 gives 98; w1
		// ≈ 8.54 and w2 ≈ 7.80, so the cut is 8 and the art size is 90.
		double w1 = s * mArtSize;
		double w2 = s * (mArtSize - w1);
		mArtSize = mArtSize - (int)(w1 - (w1-w2)/2);	
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// After super, getHeight already equals h.
		updateArtSize(getHeight());
	}
	
	@Override
	public void dispatchDraw(Canvas c){
		int viewHeight = getHeight();
		int viewWidth = getWidth();
		
		c.save();
		
		// The rotation pivots on the top-left corner, and the translate that follows moves along
		// the rotated axes.
		c.rotate(-DEGREES);
		int xOffset = -(int)(viewHeight * mOffsetFactor);
		c.translate(xOffset, 0);
		// The shadow rectangle is drawn first so the bitmap covers it and only its 2 px shadow
		// shows.
		c.drawRect(0,0, mArtSize, mArtSize, mShadowPaint);
		Rect dstRect = new Rect(0,0, mArtSize, mArtSize);
		if (mBitmap != null) {
			// The whole bitmap is scaled into the square, so a non-square image is stretched.
			Rect srcRect = new Rect(0,0, mBitmap.getWidth(), mBitmap.getHeight());
			c.drawBitmap(mBitmap, srcRect, dstRect, mAliasPaint);
		}
		c.drawRect(dstRect, mFramePaint);
		
		// Restoring here keeps the separator and the children unrotated.
		c.restore();
		
		if (mUseBottomSeparator) {
			mLinePaint.setARGB(255, 18, 18, 18);
			// The colour is set on every draw; the line runs from the last pixel row to the bottom
			// edge.
			c.drawLine(0, viewHeight-1, viewWidth, viewHeight, mLinePaint);
		}
		
		// Children are drawn last, so they sit over the art.
		super.dispatchDraw(c);
	}
	
	public int getArtworkSize() {
		// Stays 0 until a height is known.
		return mArtSize;
	}
	
	public void setArtwork(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}
	
	public void enableBottomSeparator(boolean flag) {
		// Nothing is invalidated here, so the change shows on the next redraw.
		mUseBottomSeparator = flag;
	}
}
