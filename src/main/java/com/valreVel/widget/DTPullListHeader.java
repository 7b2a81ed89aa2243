/*
 * Draws a pull-to-refresh header whose height follows the pull distance, and animates it between
 * collapsed, pulled and refreshing positions. The owner drives it: pullBy moves currentOffset
 * during a drag and sets STATE_NONE, then release either starts a refresh (notifying the
 * PullListener) or snaps back, and finishRefresh collapses the header once loading ends. onMeasure
 * reports currentOffset as the view height, so every offset change goes through requestLayout.
 * Each draw first runs updateAnimation, which eases currentOffset toward targetOffset and advances
 * state, then picks the pull, release or load layout, and keeps invalidating while an animated
 * state is active.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valreVel.androidPlayer.R;
import com.valreVel.graphics.TypefaceLoader;

public class DTPullListHeader extends View
{
	static final String TAG = DTPullListHeader.class.getName();

	public static final int STATE_NONE 			= 0;
	public static final int STATE_PULLING		= 1;
	public static final int STATE_RELEASING 	= 2;
	public static final int STATE_REFRESHING	= 3;
	public static final int STATE_IDLE			= 4;
	public static final int STATE_FINISHING		= 5;
	
	/**
	 * Starts idle; pullBy, release, startRefresh and finishRefresh move it through the other
	 * STATE_ constants, and updateAnimation ends the animated states once the offset arrives.
	 */
	int state = STATE_IDLE;
	float targetOffset = 1;
	float pullHeight = 104;
	/**
	 * Resting height when collapsed; above 1 the idle header stays partly visible and draw still
	 * shows the pull text in it.
	 */
	float minOffset = 1;
	float currentOffset = 1;
	float snapFactor;
	/**
	 * Refresh threshold as a multiple of pullHeight: with the default height of 92, release
	 * refreshes only above 115 px.
	 */
	float triggerRatio = 1.25f;
	
	float pullTextWidth;
	float lastUpdatedWidth;
	float releaseTextWidth;
	float loadTextWidth;
	float maxTextWidth;
	float blockWidth;
	float iconWidth, iconPadding;
	float textY, blockHeight;
	float translateX;
	private float centerX;
	
	String lastUpdatedLabel;
	String lastUpdatedTime = null;
	String lastUpdatedText = lastUpdatedLabel;
	boolean showLastUpdated = true;
	boolean showDivider = false;
	boolean showTopDivider = false;
	Paint dividerPaint = new Paint();
	
	IndeterminateLogo indeterminateLogo = null;
	
	int alpha;
	String pullText;
	String releaseText;
	String loadText;
	float textSize;
	float lastUpdatedTextSize;
	float lastUpdatedSpacing;
	int textColor;
	int lastUpdatedColor;
	
	float arrowWidth, arrowHeight, arrowPadding;
	
	PullListener pullListener = null;
	
	Paint pullPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	Paint releasePaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	Paint lastUpdatedPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	
	Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * arrowRotation is the target flip (0 or 1); arrowAlpha eases toward it and is the value
	 * drawArrow turns into degrees.
	 */
	private float arrowRotation = 0, arrowAlpha = 0;
	private double lastFrameTime = 0;
	private float frameDelta = 0, accelerate = 0.010000001f, smoothing = 0.00666f;
	
	Rect arrowSrcRect = new Rect();
	RectF arrowDstRect = new RectF();
	
	Bitmap arrowBitmap;
	
	public DTPullListHeader(Context context) {
		this(context, null);
	}
	
	public DTPullListHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DTPullListHeader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		
		new BitmapFactory.Options().inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTPullListHeader, defStyle, 0);
		
		// Styled values replace the field initialisers; pullHeight falls back to 92 when the
		// attribute is absent.
		pullHeight = a.getDimension(2, 92);
		
		minOffset = a.getDimension(3, 1);
		// Start collapsed at the resting height.
		currentOffset = minOffset;	
		
		// Fraction of each downward drag applied once the header is at or past pullHeight, which
		// gives resistance beyond full height.
		snapFactor = a.getFloat(4, 0.167f);
		textSize = a.getDimension(0, 24);
		textColor = a.getColor(1, Color.parseColor("#ff7c7c7c"));
		lastUpdatedTextSize = a.getDimension(13, 24);
		lastUpdatedColor = a.getColor(14, Color.parseColor("#ff7c7c7c"));
		lastUpdatedSpacing = a.getDimension(15, 0);
		pullText = a.getString(9);
		if( pullText == null) pullText = "";
		
		releaseText = a.getString(10);
		if( releaseText == null) releaseText = "";
		
		loadText = a.getString(11);
		if( loadText == null) loadText = "";

		lastUpdatedLabel = a.getString(12);
		if( lastUpdatedLabel == null) lastUpdatedLabel = "";
		
		lastUpdatedText = lastUpdatedLabel;
		
		// If decoding runs out of memory, arrowBitmap stays null and the pull and release layouts
		// draw text only.
		try {
			Drawable arrowDrawable = a.getDrawable(5);
				
			if( arrowDrawable instanceof BitmapDrawable )
				arrowBitmap = ((BitmapDrawable)arrowDrawable).getBitmap();
		} catch(OutOfMemoryError e) {
			Log.e(TAG, "out of memory, no arrow for you", e);
		}
		
		arrowWidth = a.getDimension(6, 0);
		arrowHeight = a.getDimension(7, 0);
		arrowPadding = a.getDimension(8, 0);
		
		a = context.obtainStyledAttributes(attrs, R.styleable.DTIndeterminateLogo, defStyle, 0);
		
		try {
			Drawable drawable = a.getDrawable(3);
			
			if( drawable instanceof BitmapDrawable ) {
				int columns = a.getInteger(4, 1);
				int rows = a.getInteger(5, 1);
				float width = a.getDimension(0, 1);
				float height = a.getDimension(1, 1);
				int nFrames = a.getInteger(6, 1);
				float padding = a.getDimension(2, 0);
				
				indeterminateLogo = new IndeterminateLogo((int)width, (int)height, drawable, nFrames, columns, rows);
				indeterminateLogo.setPadding((int)padding);
				// Spreads the frames over 2000 with integer division, e.g. 20 frames gives a delay
				// of 100.
				indeterminateLogo.setFrameDelay( 2000 / nFrames );
			}
		} catch(OutOfMemoryError e) {
			Log.e(TAG, "out of memory, no indeterminate logo for you", e);
		}
		
		a.recycle();
	}
	
	public void setPullText(String pullText) {
		this.pullText = pullText;
		// postInvalidate lets these setters run off the UI thread; the new text is measured on the
		// next draw.
		postInvalidate();
	}
	
	public void setReleaseText(String releaseText) {
		this.releaseText = releaseText;
		postInvalidate();
	}
	
	public void setLoadText(String loadText) {
		this.loadText = loadText;
		postInvalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	
		// Text size, colour and typeface are applied only here, so they take effect from the first
		// size change.
		updatePaints();
	}

	private void updatePaints() {
		Context ctx = getContext();
		
		pullPaint.setTextSize(textSize);
		pullPaint.setColor(textColor);
		pullPaint.setTypeface(TypefaceLoader.load(ctx, 1));
		
		releasePaint.setTextSize(textSize);
		releasePaint.setColor(textColor);
		releasePaint.setTypeface(TypefaceLoader.load(ctx, 1));

		lastUpdatedPaint.setTextSize(lastUpdatedTextSize);
		lastUpdatedPaint.setColor(lastUpdatedColor);
		lastUpdatedPaint.setTypeface(TypefaceLoader.load(ctx, 0));
		
		pullPaint.setTextAlign(Paint.Align.LEFT);
		releasePaint.setTextAlign(Paint.Align.LEFT);
		lastUpdatedPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	public void setDivider(boolean enabled, int color) {
		showDivider = enabled;
		
		dividerPaint.setColor(color);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Height is the current offset truncated to whole pixels, e.g. 50.7 gives 50.
		setMeasuredDimension(getMeasuredWidth(), (int)currentOffset);
	}
	
	public void setPullListener(PullListener listener) {
		pullListener = listener;
	}

	public void setShowLastUpdated(boolean enable) {
		showLastUpdated = enable;
	}
	
	public void setLastUpdated(String time) {
		lastUpdatedTime = time;
		// Does not invalidate; the new text appears on the next draw.
		lastUpdatedText = lastUpdatedLabel + " " + lastUpdatedTime;
	}
	
	public void setLastUpdated(long time) {
		lastUpdatedTime = DateUtils.formatDateTime(getContext().getApplicationContext(), time,
		        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

		if( lastUpdatedTime != null ) {
			lastUpdatedText = lastUpdatedLabel + " " + lastUpdatedTime; 
		}
	}

	private float computeCenterX() {
		pullTextWidth = pullPaint.measureText(pullText);
		releaseTextWidth = pullPaint.measureText(releaseText);
		lastUpdatedWidth = lastUpdatedPaint.measureText(lastUpdatedText);
		loadTextWidth = releasePaint.measureText(loadText);
	
		maxTextWidth = Math.max(pullTextWidth, lastUpdatedWidth);
		
		// Left x shared by all labels, centring the wider of the pull text and the last-updated
		// line. Example: width 480, pull text 200, last updated 160 gives 240 - 100 = 140.
		float start = getWidth()/2 - maxTextWidth * 0.5f;
		
		return start;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		updateAnimation();
		
		// Fade grows with the cube of the pulled fraction: half of pullHeight gives 0.125, alpha
		// 31; at or beyond pullHeight alpha is 255.
		double fade = Math.min(Math.pow(currentOffset / pullHeight, 3), 1.0);
	
		alpha = (int)(fade * 255.0);
		
		if( indeterminateLogo != null ) {
			indeterminateLogo.update(frameDelta);
		}
		
		centerX = computeCenterX();
		
		// While dragging, or while resting partly open, the release text replaces the pull text
		// once the offset reaches pullHeight * triggerRatio; an idle header with minOffset 1 or
		// less draws no labels.
		if( state == STATE_NONE || (state == STATE_IDLE && minOffset > 1) )
		{
			if( currentOffset < pullHeight * triggerRatio )
				drawPullState(canvas);
			else
				drawReleaseState(canvas);
		} 
		else if(state == STATE_RELEASING) 
		{
			// Snapping back after a short pull keeps the pull text.
			drawPullState(canvas);
		} 
		else if(state == STATE_FINISHING)
		{
			// Collapsing after a refresh keeps the load text and logo until the header goes idle.
			drawLoadState(canvas);
		}
		else if(state == STATE_REFRESHING || state == STATE_PULLING)
		{	
			drawLoadState(canvas);
		}
		
		// draw divider at top
		if(showTopDivider) {
			canvas.drawRect(0, 0, getWidth(), 1, dividerPaint);
		}
			
		// Bottom divider shows only while dragging, pulling to the refresh height or refreshing.
		if(showDivider && state != STATE_IDLE && state != STATE_RELEASING && state != STATE_FINISHING)
		{
			canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), dividerPaint);
		}
		
		
		// Self-invalidating keeps frames coming while an animated state runs; redraws in
		// STATE_NONE come from pullBy instead.
		if( state == STATE_RELEASING || state == STATE_PULLING || state == STATE_REFRESHING || state == STATE_FINISHING ) {
			invalidate();
		}
	}
	
	public void updateAnimation()
	{
		float origOffset = currentOffset;
		
		// Wall-clock milliseconds since the last call, capped at 66 so the first frame
		// (lastFrameTime 0) or a stall cannot jump the animation.
		float dt = (float)(System.currentTimeMillis() - lastFrameTime);
		lastFrameTime = System.currentTimeMillis();
		frameDelta = Math.min(66, dt);
		
		if(state != STATE_NONE) 
		{
			if( state == STATE_IDLE ) 
			{
				
			} 
			else if( state == STATE_PULLING || state == STATE_RELEASING || state == STATE_FINISHING ) 
			{
				// Exponential ease: with accelerate 0.01 and a 16 ms frame the offset covers 16%
				// of the remaining gap, e.g. 150 toward 92 becomes 140.72; at the 66 ms cap the
				// step is 66%, so it never overshoots. Finishing moves at 0.46 of this rate.
				if( state == STATE_PULLING || state == STATE_RELEASING )
					currentOffset += accelerate * frameDelta * (targetOffset - currentOffset);
				else if( state == STATE_FINISHING )
					currentOffset += 0.46f * accelerate * frameDelta * (targetOffset - currentOffset);
				
				// Within 1 px it snaps exactly; released or finished headers go idle, and a pull
				// to the refresh height starts refreshing.
				if(Math.abs(targetOffset - currentOffset) < 1) 
				{
					currentOffset = targetOffset;
					
					if( state == STATE_RELEASING || state == STATE_FINISHING )
						state = STATE_IDLE;
					else
						state = STATE_REFRESHING;
				}
			} else if( state == STATE_REFRESHING )
			{	
				
			}
		}
		
		if(state == STATE_IDLE) {
			// Idle resets the arrow at once, so the next drag starts unflipped.
			arrowRotation = arrowAlpha = 0;
		} else {
			if( state == STATE_NONE ) {
				// During a drag the arrow flips at the same threshold where draw switches to the
				// release text.
				if(currentOffset >= pullHeight * triggerRatio)
					arrowRotation = 1;
				else
					arrowRotation = 0;
			} else if( state == STATE_PULLING || state == STATE_RELEASING ) {
				// While animating, the flip follows whether the target is the refresh height.
				if(targetOffset >= pullHeight)
					arrowRotation = 1;
				else
					arrowRotation = 0;
			}
			
			// Smoothed flip: 0.00666 per ms, about 10.7% of the gap in a 16 ms frame.
			arrowAlpha += smoothing * frameDelta * (arrowRotation - arrowAlpha);
		}
		
		
		// A changed offset changes the measured height, so layout must run again.
		if(currentOffset != origOffset) {
			requestLayout();
		}
	}
	
	private void measureLabel(boolean multiline, String label, String secondary, Paint primary, Paint secondaryPaint) 
	{
		if(multiline) 
		{	
			blockWidth = Math.max(secondaryPaint.measureText(secondary), primary.measureText(label));
			// Two-line block: both line heights (descent minus the negative ascent) plus
			// lastUpdatedSpacing.
			blockHeight = lastUpdatedSpacing + primary.descent() - primary.ascent() +
					secondaryPaint.descent() - secondaryPaint.ascent();
		}
		else
		{
			blockWidth = primary.measureText(label);
			blockHeight = primary.descent() - primary.ascent();
		}
	}
	
	private void drawPullState(Canvas canvas)
	{
		String label = pullText;
		String secondary = lastUpdatedText;
		boolean multiline = showLastUpdated;
		
		measureLabel(multiline, label, secondary, pullPaint, lastUpdatedPaint);

		iconWidth = arrowWidth;
		iconPadding = arrowPadding;
		
		pullPaint.setAlpha(alpha);
		lastUpdatedPaint.setAlpha(alpha);
		
		if(arrowBitmap != null) 
		{
			canvas.save();
			
			// Places the arrow left of the text start, with its centre at the origin so it rotates
			// about itself.
			positionArrow(canvas, blockWidth, iconWidth, iconPadding, pullPaint);
			
			drawArrow(canvas, arrowAlpha, releasePaint);
			
			canvas.restore();
		}
		
		canvas.save();
		positionLabel(canvas, blockWidth, blockHeight, iconWidth + iconPadding, pullPaint);

		canvas.drawText(label, 0, 0, pullPaint);
		
		canvas.restore();
		
		canvas.save();
		positionLastUpdated(canvas, blockWidth, blockHeight, iconWidth + iconPadding, lastUpdatedPaint);

		canvas.drawText(secondary, 0, 0, lastUpdatedPaint);
		
		canvas.restore();
	}
	
	private void drawReleaseState(Canvas canvas)
	{
		String label = releaseText;
		String secondary = lastUpdatedText;
		boolean multiline = showLastUpdated;
		
		measureLabel(multiline, label, secondary, pullPaint, lastUpdatedPaint);

		iconWidth = arrowWidth;
		iconPadding = arrowPadding;
		
		pullPaint.setAlpha(alpha);
		lastUpdatedPaint.setAlpha(alpha);
		
		if(arrowBitmap != null) 
		{
			canvas.save();
			
			positionArrow(canvas, blockWidth, iconWidth, iconPadding, pullPaint);
			
			drawArrow(canvas, arrowAlpha, releasePaint);
			
			canvas.restore();
		}
		
		canvas.save();
		positionLabel(canvas, blockWidth, blockHeight, iconWidth + iconPadding, pullPaint);

		canvas.drawText(label, 0, 0, pullPaint);
		
		canvas.restore();
		
		canvas.save();
		positionLastUpdated(canvas, blockWidth, blockHeight, iconWidth + iconPadding, lastUpdatedPaint);

		canvas.drawText(secondary, 0, 0, lastUpdatedPaint);
		
		canvas.restore();
	}
	
	private void drawLoadState(Canvas canvas)
	{
		String label = loadText;
		String secondary = lastUpdatedText;
		boolean multiline = showLastUpdated;
		
		// Measured with releasePaint but drawn with pullPaint; updatePaints gives both the same
		// size, colour and typeface.
		measureLabel(multiline, label, secondary, releasePaint, lastUpdatedPaint);
	
		// Without a logo the icon space is zero.
		iconWidth = 0;
		iconPadding = 0;
		
		pullPaint.setAlpha(alpha);
		lastUpdatedPaint.setAlpha(alpha);
		
		if (indeterminateLogo != null )
		{
			iconWidth = indeterminateLogo.getWidth();
			iconPadding = indeterminateLogo.getPadding();
			
			indeterminateLogo.setAlpha((float)alpha / 255.0f);
			
			canvas.save();
			
			positionLogo(canvas, blockWidth, iconWidth, iconPadding, releasePaint);
			
			indeterminateLogo.draw(canvas);
			
			canvas.restore();
		}
		
		canvas.save();
		positionLabel(canvas, blockWidth, blockHeight, iconWidth + iconPadding, releasePaint);

		canvas.drawText(label, 0, 0, pullPaint);
		
		canvas.restore();
		
		canvas.save();
		positionLastUpdated(canvas, blockWidth, blockHeight, iconWidth + iconPadding, lastUpdatedPaint);

		canvas.drawText(secondary, 0, 0, lastUpdatedPaint);
		
		canvas.restore();
	}
	
	private void positionArrow(Canvas canvas, float width, float iconWidth, float iconPad, Paint paint) {
		// Centres the icon iconPad plus half its width to the left of the text start.
		translateX = centerX - iconPad - 0.5f*(iconWidth);
		
		// Vertical centre of a pullHeight-tall band whose bottom is the view's bottom edge: offset
		// 92 with pullHeight 92 gives 46; offset 46 gives 0, so the content is half clipped at the
		// top.
		textY = pullHeight/2.0f - (pullHeight - currentOffset);
		
		canvas.translate(translateX, textY);
	}

	private void positionLogo(Canvas canvas, float width, float iconWidth, float iconPad, Paint paint) {
		translateX = centerX - iconPad - 0.5f*(iconWidth);
		
		textY = pullHeight/2.0f - (pullHeight - currentOffset);
		
		canvas.translate(translateX, textY);
	}
	
	private void positionLabel(Canvas canvas, float width, float height, float space, Paint paint) 
	{
		translateX = centerX;
		
		textY = pullHeight/2.0f - (pullHeight - currentOffset);
		// Moves the baseline so the label's ascent starts at the top of the centred block.
		textY += -height*0.5f - paint.ascent();
		
		canvas.translate(translateX, textY);
	}
	
	private void positionLastUpdated(Canvas canvas, float width, float height, float space, Paint paint) 
	{	
		translateX = centerX;
		
		textY = pullHeight/2.0f - (pullHeight - currentOffset);
		// Moves the baseline so the last-updated line's descent ends at the bottom of the centred
		// block.
		textY += height*0.5f - paint.descent();
		
		canvas.translate(translateX, textY);
	}
	
	public void pullBy(float delta)
	{
		// Drags are ignored while refreshing, so the header holds the refresh height.
		if(state == STATE_REFRESHING) return;
		
		float origOffset = currentOffset;
		
		// Whole-pixel deltas keep currentOffset integral, matching the truncated measured height.
		delta = Math.round(delta);
		
		if(currentOffset >= pullHeight) 
		{
			if(delta > 0) 
			{
				// Beyond full height pulling is damped: delta 30 with snapFactor 0.167 adds
				// round(5.01) = 5 px, so reaching 115 from 92 takes roughly 138 px of drag;
				// pushing back applies in full.
				currentOffset += Math.round(delta * snapFactor);
				currentOffset = Math.max(1, currentOffset);
			}
			else 
			{
				currentOffset += delta;
				currentOffset = Math.max(1, currentOffset);
			}
		} 
		else if(currentOffset <= 1) 
		{
			// From collapsed the offset restarts at 1; a negative delta keeps it at 1.
			if(delta > 0) 
				currentOffset = 1 + delta;
			else
				currentOffset = 1;
		} 
		else 
		{
			currentOffset += delta;
			// Below full height a single drag is clamped at pullHeight, e.g. 80 + 30 stops at 92;
			// damping applies only from the next call.
			currentOffset = Math.min(pullHeight, currentOffset);
			currentOffset = Math.max(1, currentOffset);
		}
		
		// Any drag takes over from whatever animation was running, including a snap-back or
		// finish.
		if(state!=STATE_NONE) state=STATE_NONE;
		
		if(currentOffset!=origOffset) requestLayout();
		
		invalidate();
	}
	
	private void drawArrow(Canvas canvas, float rot, Paint paint)
	{
		canvas.save();
		
		arrowSrcRect.left = 0;
		arrowSrcRect.top = 0;
		arrowSrcRect.right = arrowBitmap.getWidth();
		arrowSrcRect.bottom = arrowBitmap.getHeight();
		
		// The destination rect is centred on the origin, so the rotation below pivots around the
		// arrow's middle.
		arrowDstRect.left = -arrowWidth * 0.5f;
		arrowDstRect.right = arrowDstRect.left + arrowWidth;
		arrowDstRect.top = -arrowHeight * 0.5f;
		arrowDstRect.bottom = arrowDstRect.top + arrowHeight;
		
		// rot 0 keeps the bitmap upright and 1 turns it 180 degrees; values in between animate the
		// flip.
		canvas.rotate(180 * rot);
				
		canvas.drawBitmap(arrowBitmap, arrowSrcRect, arrowDstRect, paint);
		
		canvas.restore();
	}
	
	public void startRefresh()
	{
		// Only an idle header can start a refresh from code.
		if(state != STATE_IDLE) return;
		
		if(pullListener != null)
			pullListener.onRefresh();
		
		// Jumps straight to full height; the next updateAnimation finds the gap under 1 px and
		// switches to refreshing.
		currentOffset = targetOffset = pullHeight;
		
		state = STATE_PULLING;
		
		requestLayout();
	}
	
	public void release()
	{
		if(state == STATE_REFRESHING) return;
		
		// Strictly above pullHeight * triggerRatio.
		if(currentOffset > triggerRatio * pullHeight) 
		{
			targetOffset = pullHeight;
			
			if(pullListener != null)
				pullListener.onRefresh();
			
			arrowRotation = 0;
			
			state = STATE_PULLING;
		} 
		else
		{
			// Short pulls animate back to the resting height.
			targetOffset = minOffset;
			
			state = STATE_RELEASING;
		}
		
		Log.i(TAG, "RELEASING (target): " + targetOffset);
		
		invalidate();
	}
	
	public void finishRefresh(boolean animate)
	{
		if(state == STATE_IDLE) return;
		
		if(animate)
		{
			targetOffset = minOffset;
			
			// A refresh collapses through the slower finishing ease; a drag or pull collapses as a
			// snap-back.
			if(state == STATE_REFRESHING)
			{
				state = STATE_FINISHING;
			} 
			else if(state != STATE_RELEASING)
			{
				state = STATE_RELEASING;
			}
		}
		else
		{
			// Without animation the header jumps to the resting height and goes idle at once.
			targetOffset = minOffset;
			currentOffset = targetOffset;
			state = STATE_IDLE;
			requestLayout();
		}
		
		invalidate();
	}
}
