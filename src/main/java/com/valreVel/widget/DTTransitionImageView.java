/*
 * Shows a current image and slides a next image in from the right as a horizontal offset runs from
 * 0 to the view width. setCurrentImage and setNextImage fill two slots, sharing one bitmap when
 * the keys match and recycling a replaced bitmap only when the other slot does not hold it.
 * Touches feed a VelocityTracker and a GestureDetector: onScroll moves the offset while the finger
 * is down, and on release settle picks a target of 0 or the width. Each onDraw calls
 * updateAnimation to ease the offset toward the target. Reaching the full width notifies the
 * TransitionListener and, by default, disables sliding.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class DTTransitionImageView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Slot 0 holds the current image and slot 1 the next, each with its key; both slots may
	 * reference the same bitmap.
	 */
	private Bitmap[] bitmaps = new Bitmap[2];
	private String[] keys = new String[2];

	private Bitmap defaultImage;
	private ArtworkDecoder decoder;
	private TransitionListener listener;

	/**
	 * Content area inside the padding, set in onSizeChanged; viewWidth stays -1 until the first
	 * layout.
	 */
	private int viewLeft = -1;
	private int viewRight = -1;
	private int viewTop = -1;
	private int viewBottom = -1;
	private int viewWidth = -1;
	private int viewHeight = -1;
	
	private boolean lockAfterNext = true;
	private boolean slideEnabled = true;

	/**
	 * xOffset is the live slide position in pixels, with 0 showing the current image and viewWidth
	 * the next; targetX is where settling moves it.
	 */
	private float xOffset = 0;
	private int targetX = 0;
	boolean animating = false;

	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Paint linePaint = new Paint();
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DTTransitionImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		fillPaint.setColor(Color.argb(255, 31, 31, 31));

		lastTime = 0;
		settling = false;
		setOnTouchListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		velocityTracker = VelocityTracker.obtain();
	}

	public void setDecoder(ArtworkDecoder decoder) {
		this.decoder = decoder;
	}
	
	public void setListener(TransitionListener listener) {
		this.listener = listener;
	}

	public void setLockAfterNext(boolean flag) {
		lockAfterNext = flag;
	}
	
	public boolean isSlideEnabled() {
		return slideEnabled;
	}

	public void setSlideEnabled(boolean flag) {
		slideEnabled = flag;
		
		if(!slideEnabled) {
			settling = false;
		}
	}

	public void setXOffset(float value) {
		xOffset = value;
		// Setting the target too means a running settle has nowhere further to go.
		targetX = (int)xOffset;
	}

	public float getXPosition() {
		// Fraction of the slide done; for example, an offset of 250 on a 1000px width gives 0.25.
		return xOffset / viewWidth;
	}

	public boolean setCurrentImage(String id, Object data) {
		// A null key drops the current bitmap, recycling it unless slot 1 shares it, and leaves
		// keys[0] as it was; drawing then falls back to defaultImage.
		if(id == null) {
			Log.e("DTTransitionImageView", "Tried to set the current image but key was null.");

			// just set the bitmap to null, view will draw default image instead
			if(bitmaps[1] != bitmaps[0]) {
				recycleBitmap(bitmaps[0]);
			}
			bitmaps[0] = null;
			invalidate();
			return true;
		}
		else {
			boolean hasBitmap = bitmaps[0] != null;
			boolean sameId = keys[0] != null && id.compareTo(keys[0]) == 0;
			// With the same key and a bitmap already loaded, nothing changes and false is
			// returned.
			if(sameId && hasBitmap) {
				Log.e("DTTransitionImageView", "Tried to set the current image but image was the same.");
				return false;
			}
			else {
				keys[0] = id;

				if(bitmaps[1] != bitmaps[0]) {
					recycleBitmap(bitmaps[0]);
				}
				bitmaps[0] = null;

				// if new image equals next image, get it directly from cache
				if(keys[1] != null && id.compareTo(keys[1]) == 0) {
					Log.d("DTTransitionImageView", "Taking advantage of an existing image in cache for the current image.");

					if(bitmaps[1] != bitmaps[0]) {
						recycleBitmap(bitmaps[0]);
					}
					// Reuses slot 1's bitmap by reference; from then on the shared-reference
					// checks keep either setter from recycling it while the other slot holds it.
					bitmaps[0] = bitmaps[1];
				}

				// otherwise, decode it
				if(bitmaps[0] == null && decoder != null) {
					bitmaps[0] = decoder.decode(data);
					StringBuilder sb = new StringBuilder();
					sb.append("Decoded artwork for the current image. ");
					sb.append(bitmaps[0] != null);
					Log.e("DTTransitionImageView", sb.toString());
				}

				invalidate();
				return true;
			}
		}
	}

	/**
	 * Skips null and already-recycled bitmaps, so a second call on the same bitmap does nothing.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Mirror of setCurrentImage for slot 1: the same null handling, the same early false for an
	 * unchanged key, and reuse of slot 0's bitmap when the keys match.
	 */
	public boolean setNextImage(String id, Object data) {
		if(id == null) {
			Log.e("DTTransitionImageView", "Tried to set the next image but key was null.");

			// just set the bitmap to null, view will draw default image instead
			if(bitmaps[1] != bitmaps[0]) {
				recycleBitmap(bitmaps[1]);
			}
			bitmaps[1] = null;
			invalidate();
			return true;
		}
		else {
			boolean hasBitmap = bitmaps[1] != null;
			boolean sameId = keys[1] != null && id.compareTo(keys[1]) == 0;
			if(sameId && hasBitmap) {
				Log.e("DTTransitionImageView", "Tried to set the next image but image was the same.");
				return false;
			}
			else {
				keys[1] = id;

				if(bitmaps[1] != bitmaps[0]) {
					recycleBitmap(bitmaps[1]);
				}
				bitmaps[1] = null;

				// if new image equals current image, reuse it
				if(keys[0] != null && id.compareTo(keys[0]) == 0) {
					Log.d("DTTransitionImageView", "Taking advantage of an existing image in cache for the next one.");
					bitmaps[1] = bitmaps[0];
				}

				// otherwise, decode it
				if(bitmaps[1] == null && decoder != null) {
					bitmaps[1] = decoder.decode(data);
					StringBuilder sb = new StringBuilder();
					sb.append("Decoded artwork for the next image. ");
					sb.append(bitmaps[1] != null);
					Log.e("DTTransitionImageView", sb.toString());
				}

				invalidate();
				return true;
			}
		}
	}

	public Bitmap getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(Bitmap bitmap) {
		defaultImage = bitmap;
	}

	public DTTransitionImageView(Context context) {
		this(context, null, 0);
	}

	public DTTransitionImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewLeft = getPaddingLeft();
		viewRight = w - getPaddingRight();
		viewTop = getPaddingTop();
		viewBottom = h - getPaddingBottom();
		viewWidth = viewRight - viewLeft;
		viewHeight = viewBottom - viewTop;
	}

	/**
	 * Scratch values shared by onDraw and drawImage; each is overwritten on every call and carries
	 * nothing between frames.
	 */
	int currentOffsetX;
	int currentAlpha;
	Bitmap currentBitmap;
    float scaleX, scaleY, scale;
	float overflowX, overflowY;
	float imageX, imageY;
	float scaledX, scaledY;
	int bitmapWidth, bitmapHeight;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// clear the canvas
		canvas.drawColor(Color.BLACK);

		// animating receives updateAnimation's result, which is true when the motion has finished.
		animating = updateAnimation();

		// draw the two images (bitmaps can be null)

		// draw image 0
		currentOffsetX = -Math.round(xOffset * 0.5f);
		currentAlpha = Math.round((1.0f - (xOffset / viewWidth)) * 255);
		currentAlpha = Math.min(255, Math.max(0, currentAlpha));
		currentBitmap = bitmaps[0] != null ? bitmaps[0] : defaultImage;
		drawImage(canvas, currentBitmap, currentOffsetX, currentAlpha, false);

		// draw image 1
		if(xOffset != 0.0f) {
			currentOffsetX = Math.round(viewWidth - xOffset);
			currentAlpha = Math.round((float)Math.sqrt(xOffset / (viewWidth * 0.2f)) * 255.0f);
			currentAlpha = Math.min(255, Math.max(0, currentAlpha));
			currentBitmap = bitmaps[1] != null ? bitmaps[1] : defaultImage;
			drawImage(canvas, currentBitmap, currentOffsetX, currentAlpha, true);
		}

		// continue animation until done
		if(!animating) {
			invalidate();
		}
	}

	/**
	 * Scales the bitmap to cover the whole content area, crops the overflow equally on both sides,
	 * then shifts it by offsetX. For example, a 500x500 bitmap in a 1000x500 area gets scale 2,
	 * overflows 500 vertically and is drawn 250px up. Positions are divided by scale because the
	 * canvas itself is scaled.
	 */
	private void drawImage(Canvas canvas, Bitmap bitmap, int offsetX, int alpha, boolean line) {
		bitmapWidth = bitmap == null ? viewWidth : bitmap.getWidth();
		bitmapHeight = bitmap == null ? viewHeight : bitmap.getHeight();
		scaleX = (float)viewWidth / (float)bitmapWidth;
		scaleY = (float)viewHeight / (float)bitmapHeight;
		scale = Math.max(scaleX, scaleY);
		overflowX = bitmapWidth * scale - viewWidth;
		overflowY = bitmapHeight * scale - viewHeight;

		canvas.save();
		imageX = Math.round((-overflowX * 0.5f) + offsetX);
		imageY = Math.round(-overflowY * 0.5f);
		scaledX = Math.round(imageX / scale);
		scaledY = Math.round(imageY / scale);
		canvas.scale(scale, scale);

		bitmapPaint.setAlpha(alpha);

		if(bitmap != null) {
			canvas.drawBitmap(bitmap, scaledX, scaledY, bitmapPaint);
		}
		else {
			// With no bitmap, a dark rectangle of the content size is drawn instead.
			canvas.drawRect(scaledX, scaledY, scaledX + bitmapWidth, scaledY + bitmapHeight, fillPaint);
		}

		// A faint white vertical line marks the left edge of the incoming image.
		if(line) {
			linePaint.setAlpha(alpha);
			linePaint.setColor(Color.argb(50, 255, 255, 255));
			canvas.drawLine(scaledX, scaledY, scaledX, scaledY + bitmapHeight, linePaint);
		}

		canvas.restore();
	}


	// Touch Control Variables
	private GestureDetector gestureDetector;
	private VelocityTracker velocityTracker;

	private boolean settling;
	private float elapsedMillis;
	private double lastTime;
	double step;
	float remaining;

	/**
	 * Chooses where a released drag settles. If the offset is more than 25% of the width from the
	 * current target, the target flips to the other end, unless the finger's velocity points back
	 * toward the current target. For example, with width 1000 and target 0, releasing at 300 flips
	 * the target to 1000 unless the finger is moving right.
	 */
	private void settle() {
		// should we settle or reset?
		boolean settle = false;

		// settle based on position
		if(Math.abs(targetX - xOffset) / viewWidth > 0.25) {
			settle = true;
		}

		// ignore position if flinging left/right
		if(settle) {
			float velocity = velocityTracker.getXVelocity();
			if(targetX == 0 && velocity > 0) {
				settle = false;
			}
			else if(targetX == viewWidth && velocity < 0) {
				settle = false;
			}
		}

		// if above thresholds, toggle target after current settle
		if(settle) {
			targetX = targetX == 0 ? viewWidth : 0;
		}

		settling = true;
		lastTime = System.currentTimeMillis();
		invalidate();
	}

	public void snapToPage(int pageNumber) {
		// Only pages 0 and 1 exist and anything else throws; the move is animated by
		// updateAnimation from the next draw.
		if(pageNumber == 0 || pageNumber == 1) {
			targetX = viewWidth * pageNumber;
			settling = true;
			lastTime = System.currentTimeMillis();
			invalidate();
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Each frame moves xOffset toward targetX by a share of the remaining gap equal to 16 times
	 * the elapsed seconds; a 16ms frame covers 0.256 of it, so a 1000px gap becomes 744. Within
	 * 1px it snaps to the target. Returns true when the motion is settled or not settling at all.
	 */
	private boolean updateAnimation() {
		boolean finished = true;

		if(settling) {
			elapsedMillis = (float)(System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
			step = elapsedMillis * 0.001 * 16.0;
			remaining = targetX - xOffset;
			xOffset += (float)step * remaining;

			// if we are close enough, just snap to the target
			if(Math.abs(xOffset - targetX) < 1.0f) {
				xOffset = targetX;
			}

			// remaining != 0 limits the callback to the frame that arrives at the full width;
			// later frames, with settling still set, have nothing remaining.
			if(listener != null && remaining != 0 && xOffset == viewWidth) {
				if(listener != null) {
					listener.onNextImageShown(this, keys[1]);
				}
				
				// setSlideEnabled(false) also clears settling, and touches are ignored until
				// sliding is enabled again.
				if(lockAfterNext) {
					setSlideEnabled(false);
				}
			}

			if(xOffset != targetX) {
				finished = false;
			}
		}

		return finished;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if(slideEnabled) {
			velocityTracker.addMovement(event);
			// A unit of 1 gives the velocity in pixels per millisecond, which settle reads.
			velocityTracker.computeCurrentVelocity(1);

			int action = event.getAction();

			// A finger down halts any settle, so the image follows the finger from where it is.
			if(action == MotionEvent.ACTION_DOWN) {
				settling = false;
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// settle runs before the gesture detector sees this final event.
				settling = true;
				settle();
			}

			invalidate();
			ret = gestureDetector.onTouchEvent(event);
		}
		return ret;
	}

	// each of these methods should return true to consume event, or
	// false to ignore and later get a chance to consume.

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(!slideEnabled) return false;

		// damp scrolling outside the range between the two images
		if(xOffset > 0 && xOffset < viewWidth) {
			xOffset += distanceX;		
		}
		else {
			xOffset += distanceX * 0.1f;
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
