/*
 * Draws an animated striped bar by scrolling a tiled bitmap sideways and keeping it only where a
 * mask drawable is opaque. The constructor loads the tile and mask and sets up a repeating shader
 * with SRC_IN blending, and onSizeChanged sizes an offscreen bitmap and centres it vertically.
 * draw composites mask and shifted stripes offscreen and copies the result under the background. A
 * Handler loop steps scrollOffset and redraws while animating is true, and setVisibility and the
 * window attach hooks start or pause that loop.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valreVel.androidPlayer.R;

public class DTBarberPole extends View {
	public Bitmap tileBitmap;
	public Drawable maskDrawable;
	public Bitmap offscreenBitmap;
	public Canvas offscreenCanvas;
	public BitmapShader tileShader;
	public int tileWidth = 0;
	/**
	 * Vertical position of the offscreen bitmap in the view, set in onSizeChanged so the bar is
	 * centred.
	 */
	public int offsetY = 0;
	public Paint bitmapPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
	public Paint shaderPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
	public Rect stripeBounds;
	public boolean animating = false;
	/**
	 * Horizontal shift of the stripes; it counts down by scrollStep each tick and wraps to
	 * tileWidth.
	 */
	public float scrollOffset = 5;
	public float scrollStep = 1;
	public Handler animationHandler = new Handler () {
		@Override
		public void handleMessage (Message msg) {
			// With tileWidth 20 and step 1 the offset goes 5, 4, ... 0, then -1 resets it to 20,
			// so the pattern repeats one tile apart.
			scrollOffset -= scrollStep;
			if (scrollOffset < 0) {
				scrollOffset = tileWidth;
			}
			postInvalidate ();

			// Clearing pending ticks first keeps only one message in the queue even if
			// startAnimation was called again.
			animationHandler.removeMessages (0);
			if (animating) {
				animationHandler.sendEmptyMessageDelayed (0, 32);
			}
		}
	};

	public void startAnimation () {
		animating = true;
		// The first tick comes after 16 ms and later ones every 32 ms.
		animationHandler.sendEmptyMessageDelayed (0, 16);
	}

	public void stopAnimation () {
		animating = false;
	}

	@Override
	public void onAttachedToWindow () {
		super.onAttachedToWindow ();
		if (animating) {
			startAnimation ();
		}
	}

	@Override
	public void onDetachedFromWindow () {
		// The ticks stop while the view is off the window, so the handler does not keep it alive;
		// attaching again resumes them.
		animationHandler.removeMessages (0);
		super.onDetachedFromWindow ();
	}

	@Override
	public void draw (Canvas canvas) {
		getBackground ().draw (canvas);
		if (null == offscreenCanvas) {
			Log.e ("DTBarberPole", "NPE protection for MR-498. This is an error though, please report if you see anything weird in the UI.");
			return;
		}
		offscreenCanvas.drawARGB (0, 0, 0, 0);
		// The mask is drawn first so that the SRC_IN stripe paint keeps stripes only where the
		// mask has alpha.
		maskDrawable.draw (offscreenCanvas);
		offscreenCanvas.save ();
		// Shifting left by up to tileWidth stays covered because stripeBounds is one tile wider
		// than the view.
		offscreenCanvas.translate (-scrollOffset, 0);
		offscreenCanvas.drawRect (stripeBounds, shaderPaint);
		offscreenCanvas.restore ();
		canvas.drawBitmap (offscreenBitmap, 0, offsetY, bitmapPaint);
	}

	public DTBarberPole (Context context, AttributeSet ats) {
		this (context, ats, 0);
	}

	public DTBarberPole (Context context, AttributeSet ats, int defStyle) {
		super (context, ats, defStyle);

		tileBitmap = BitmapFactory.decodeResource (getResources (), R.drawable.barberpole_tile);
		tileWidth = tileBitmap.getWidth ();
		maskDrawable = getResources ().getDrawable (R.drawable.barberpole_mask);

		tileShader = new BitmapShader (tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		shaderPaint.setShader (tileShader);
		shaderPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_IN));
	}

	@Override
	public void onMeasure (int widthSpec, int heightSpec) {
		// Height is always the tile height plus vertical padding, whatever the parent requests.
		super.onMeasure (widthSpec, MeasureSpec.makeMeasureSpec (tileBitmap.getHeight () + getPaddingTop () + getPaddingBottom (), MeasureSpec.EXACTLY));
	}

	@Override
	public void onSizeChanged (int width, int height, int oldWidth, int oldHeight) {
		Drawable bg = getBackground ();
		int maskHeight = bg.getIntrinsicHeight ();
		// Centres the mask vertically; a height of 40, mask height 20 and top padding 0 give an
		// offset of 10.
		int offset = (height - maskHeight) / 2 + getPaddingTop ();
		offsetY = offset;
		bg.setBounds (0, offset, width, offset + maskHeight);
		// Bitmap.createBitmap rejects zero dimensions, so each side is at least 1 pixel.
		offscreenBitmap = Bitmap.createBitmap (Math.max (1, width), Math.max (1, maskHeight), Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas (offscreenBitmap);
		maskDrawable.setBounds (0, 0, width, maskHeight);
		stripeBounds = new Rect (0, 0, width + tileWidth, maskHeight);
	}

	@Override
	public void setVisibility (int visibility) {
		super.setVisibility (visibility);
		// Any state other than VISIBLE stops the loop after the tick already queued.
		if (visibility == View.VISIBLE) {
			startAnimation ();
		} else {
			stopAnimation ();
		}
	}
}
