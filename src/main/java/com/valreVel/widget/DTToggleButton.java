/*
 * Draws a sliding on/off switch on a CheckBox, sizing itself from a background drawable and
 * building all its shapes and gradients in onSizeChanged. performClick lets an optional
 * ToggleListener veto the click, lets CheckBox flip the checked state, then starts a 150 ms slide.
 * While the slide runs, onDraw moves both labels and a trapezoid thumb across the control and
 * invalidates itself each frame; once it ends, onDraw draws only the fill and label for the
 * current state. The first settled frame after a slide posts a ToggleNotifier when a listener is
 * set. Touches that arrive during a slide are consumed without reaching CheckBox, so no new click
 * can start mid-slide.
 */
package com.valreVel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;

import com.valreVel.graphics.TypefaceLoader;

public class DTToggleButton extends CheckBox {
	private float density = 0.0f;
	private Drawable backgroundDrawable = null;
	private Path clipPath = new Path();
	private Path outlinePath = new Path();
	private Path thumbPath = new Path();
	private Path uncheckedPath = new Path();
	private Path checkedPath = new Path();
	private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private LinearGradient outlineGradient = null;
	private LinearGradient fillGradient = null;

	/**
	 * Computed in onSizeChanged and zero until the first layout; onDraw translates the thumb by
	 * thumbOffset plus a share of slideRange.
	 */
	private int thumbOffset = 0;
	private int slideRange = 0;
	private int borderWidth = 0;
	private int innerPadding = 0;
	private boolean drawBackground = true;

	private RectF onTextRect = null;
	private RectF offTextRect = null;
	private TextPaint textPaint = null;
	private String textOn = null;
	private String textOff = null;
	private LinearGradient textGradient = null;
	private int baseColor = 0;
	private int textColor = 0;
	private int textColorOn = 0;

	ToggleListener toggleListener = null;

	private int touchSlop = 0;

	/**
	 * Animation state counted in milliseconds: animationProgress climbs toward animationTarget,
	 * and the drawn fraction is eased from animationStart to animationEnd. Progress and target
	 * both start at 1, so the view begins finished and draws its settled state.
	 */
	private long lastFrameTime = 0;
	private float animationTarget = 1.0f;
	private float animationProgress = 1.0f;
	private float animationStart = 0.0f;
	private float animationEnd = 1.0f;
	private Interpolator interpolator = new AccelerateInterpolator();
	/**
	 * Set on the last animated frame and cleared on the next settled frame in onDraw, so the
	 * listener is told once per slide.
	 */
	private boolean notifyPending = false;
	/**
	 * Amount added to or taken from each RGB channel when building the fill gradient from
	 * baseColor; the float attribute is scaled to 0..255, so the default 0.08 becomes 20.
	 */
	private int gradientFactor;
	private boolean drawOutline = true;

	public DTToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, WidgetStyleables.DTToggleButton);
		try {
			drawOutline = a.getBoolean(WidgetStyleables.DTToggleButton_drawOutline, true);
			textOn = a.getString(WidgetStyleables.DTToggleButton_textOn);
			textOff = a.getString(WidgetStyleables.DTToggleButton_textOff);
			baseColor = a.getColor(WidgetStyleables.DTToggleButton_baseColor, 0x0);
			textColor = a.getColor(WidgetStyleables.DTToggleButton_textColor, 0x0);
			textColorOn = a.getColor(WidgetStyleables.DTToggleButton_textColorOn, 0x0);
			borderWidth = a.getDimensionPixelSize(WidgetStyleables.DTToggleButton_borderWidth, 0);
			innerPadding = a.getDimensionPixelSize(WidgetStyleables.DTToggleButton_innerPadding, 0);
			drawBackground = a.getBoolean(WidgetStyleables.DTToggleButton_drawBackground, true);
			gradientFactor = Math.round(a.getFloat(WidgetStyleables.DTToggleButton_gradientFactor, 0.08f) * 255.0f);
		}
		finally {
			a.recycle();
		}

		// Blank or missing labels fall back to fixed defaults, so drawLabel always has a string to
		// measure.
		if(TextUtils.isEmpty(textOn)) textOn = "ON";
		if(TextUtils.isEmpty(textOff)) textOff = "OFF";

		Resources res = context.getResources();
		density = res.getDisplayMetrics().density;
		// The drawable's intrinsic size fixes the whole control's geometry; onMeasure and
		// onSizeChanged both read it instead of the laid-out size.
		backgroundDrawable = res.getDrawable(WidgetDrawables.toggle_background);
		// Horizontal margin of 50dp beyond the view's edges within which a drag still keeps the
		// parent from intercepting.
		touchSlop = (int)(50 * density);

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int h = backgroundDrawable.getIntrinsicHeight();
		backgroundDrawable.setBounds(x, y, x + backgroundDrawable.getIntrinsicWidth(), y + h);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		// For example, a drawable 40px high gives 18px text.
		textPaint.setTextSize((int)(h * 0.45)); // scale font size based on height
		textPaint.setTypeface(TypefaceLoader.load(context, Typeface.BOLD));

		LayerTypeCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
	}

	public DTToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, WidgetAttrs.toggleButtonStyle);
	}

	public DTToggleButton(Context context) {
		this(context, null);
	}

	public void setToggleListener(ToggleListener listener) {
		this.toggleListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored: the size is the drawable's intrinsic size plus padding,
		// whatever the parent offers.
		int w = backgroundDrawable.getIntrinsicWidth();
		int h = backgroundDrawable.getIntrinsicHeight();

		w += (getPaddingLeft() + getPaddingRight());
		h += (getPaddingTop() + getPaddingBottom());

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// PREPARE PATHS

		w = backgroundDrawable.getIntrinsicWidth();
		// The passed size is replaced by the drawable's intrinsic size, matching onMeasure, so the
		// paths fit the drawable even if the view is laid out larger.
		h = backgroundDrawable.getIntrinsicHeight();

		// background cutout
		int yTop = getPaddingTop() + 4;
		int yBottom = yTop + h - 8;
		int xLeft = getPaddingLeft() + 4;
		int xRight = xLeft + w - 8;

		RectF bgLeftRect;
		RectF bgRightRect;

		// Density-scaled constants: the thumb is 50dp wide with slanted sides 11.34dp across, and
		// the lip is the 8dp straight run between a half-circle and its slanted edge.
		final int LIP_OFFSET = (int)(8 * density);
		final int width = (int)(50 * density);
		final int sidewaysWidth = (int)(11.34f * density);

		int x1 = xLeft + innerPadding;
		int x2 = xRight - innerPadding;
		int y1 = yTop + innerPadding;
		int y2 = yBottom - innerPadding;

		// thumb
		x1 = getPaddingLeft() + 1 + innerPadding;
		// The thumb is a trapezoid, wide at the bottom and narrow at the top, starting 1px right
		// of the left padding; onDraw moves it with canvas.translate.
		thumbPath.reset();
		thumbPath.moveTo(x1, y2);
		thumbPath.lineTo(x1 + width, y2);
		thumbPath.lineTo(x1 + width - sidewaysWidth, y1);
		thumbPath.lineTo(x1 + sidewaysWidth, y1);
		thumbPath.lineTo(x1, y2);
		thumbPath.close();

		// left
		x1 = xLeft + innerPadding;
		// A square whose side is the inner height, so its arc is a half-circle with a radius of
		// half that height.
		bgLeftRect = new RectF(x1, y1, x1 + (y2 - y1), y2);
		int bgLeftWidth = (int)(bgLeftRect.right - bgLeftRect.left);
		int radius = bgLeftWidth / 2;

		// Negative shift that hides most of the thumb to the left of the capsule at fraction 0.
		// For example, at density 1 with an inner height of 30: radius 15, lip 8, sidewaysWidth 11
		// after truncation, so thumbOffset is -(50 - 34 - 3) = -13.
		thumbOffset = -(width - (radius + LIP_OFFSET + sidewaysWidth) - 3);

		x1 = (int)(bgLeftRect.right - radius);
		int x3 = x1 + LIP_OFFSET;
		// Unchecked fill: the left half-circle, then a straight top out to the lip and a slant
		// down, so its right edge has the same slope as the thumb.
		uncheckedPath.reset();
		uncheckedPath.addArc(bgLeftRect, 90, 180.0f);
		uncheckedPath.lineTo(x3, bgLeftRect.top);
		uncheckedPath.lineTo(x3 + sidewaysWidth, bgLeftRect.bottom);
		uncheckedPath.lineTo(x1, bgLeftRect.bottom);
		uncheckedPath.close();

		// right
		x1 = x2 - bgLeftWidth;
		bgRightRect = new RectF(x1, bgLeftRect.top, x1 + bgLeftWidth, bgLeftRect.bottom);
		x1 = (int)(bgRightRect.right - bgLeftWidth / 2);
		x3 = x1 - LIP_OFFSET;
		// The checked fill mirrors the unchecked shape at the right end, slanting the other way.
		checkedPath.reset();
		checkedPath.addArc(bgRightRect, -90, 180);
		checkedPath.lineTo(x3 - sidewaysWidth, bgRightRect.bottom);
		checkedPath.lineTo(x3, bgRightRect.top);
		checkedPath.lineTo(x1, bgRightRect.top);
		checkedPath.close();

		// outline path
		RectF lRect = new RectF(xLeft, yTop, xLeft + yBottom - yTop, yBottom);
		RectF rRect = new RectF(lRect);
		rRect.right = xRight;
		rRect.left = xRight - (yBottom - yTop);

		outlinePath.reset();
		outlinePath.addArc(lRect, 90, 180.0f);
		outlinePath.arcTo(rRect, -90, 180.0f);
		outlinePath.lineTo(lRect.centerX(), lRect.bottom);
		outlinePath.close();

		// text areas
		int textAreaOffset = (int)(6 * density);
		// The ON area covers the left part, away from the checked fill on the right, and the OFF
		// area covers the right part. Each stops short of the opposite end by a half-circle, lip,
		// slant and a 6dp gap.
		onTextRect = new RectF(bgLeftRect.left,
			bgLeftRect.top,
			bgRightRect.right - bgLeftWidth / 2 - LIP_OFFSET - sidewaysWidth - textAreaOffset,
			bgLeftRect.bottom);

		offTextRect = new RectF(textAreaOffset + (bgLeftRect.left + bgLeftWidth / 2 + LIP_OFFSET + sidewaysWidth),
			bgLeftRect.top,
			bgRightRect.right,
			bgLeftRect.bottom);

		// ranges
		RectF lRightRect = new RectF();
		// slideRange is chosen so that at fraction 1 the thumb's translation brings its left edge
		// near the left edge of the checked shape's bounds.
		checkedPath.computeBounds(lRightRect, false);
		slideRange = (int)(lRightRect.left - bgLeftRect.left - thumbOffset + (bgLeftRect.left - getPaddingLeft()));

		// clip path
		bgLeftRect.inset(-1, -1);
		bgRightRect.inset(-1, -1);
		clipPath.reset();
		clipPath.addArc(bgLeftRect, 90, 180.0f);
		clipPath.arcTo(bgRightRect, -90, 180.0f);
		clipPath.lineTo(bgLeftRect.left + (bgLeftRect.right - bgLeftRect.left) / 2.0f, bgLeftRect.bottom);
		clipPath.close();

		// PREPARE PAINT STYLES

		outlineGradient = new LinearGradient(0, y1, 0, y2,
			new int[] { Color.argb(255, 111, 111, 111), Color.argb(255, 86, 86, 86) },
			null,
			Shader.TileMode.CLAMP);

		// A stroke width of 0 draws a hairline one pixel wide, whatever the canvas scale.
		outlinePaint.setStrokeWidth(0.0f);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setShader(outlineGradient);

		// A baseColor of 0 picks the fixed grey gradient. Any other color runs from darken to
		// lighten of it: with the default factor 20, a red channel of 100 goes from 80 to 120.
		if(baseColor == 0) {
			fillGradient = new LinearGradient(0, y1, 0, y2,
				new int[] { Color.argb(255, 48, 48, 48), Color.argb(255, 77, 77, 77) },
				null,
				Shader.TileMode.CLAMP);
		}
		else {
			fillGradient = new LinearGradient(0, y1, 0, y2,
				new int[] { darken(baseColor), lighten(baseColor) },
				null,
				Shader.TileMode.CLAMP);
		}

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setShader(fillGradient);

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(baseColor);
	}

	/**
	 * Alpha is kept and channels are clamped at 255, so a channel of 250 with factor 20 becomes
	 * 255.
	 */
	private int lighten(int color) {
		return Color.argb(Color.alpha(color),
			Math.min(255, Color.red(color) + gradientFactor),
			Math.min(255, Color.green(color) + gradientFactor),
			Math.min(255, Color.blue(color) + gradientFactor));
	}

	/**
	 * Mirror of lighten, clamping at 0: a channel of 10 with factor 20 becomes 0.
	 */
	private int darken(int color) {
		return Color.argb(Color.alpha(color),
			Math.max(0, Color.red(color) - gradientFactor),
			Math.max(0, Color.green(color) - gradientFactor),
			Math.max(0, Color.blue(color) - gradientFactor));
	}

	@Override
	public void setChecked(boolean checked) {
		// A running slide is cut short so the new state draws at once. CheckBox's performClick
		// reaches this method before performClick here starts its own slide, so that new slide is
		// not cut short.
		if(!isAnimationFinished()) {
			animationProgress = animationTarget;
		}
		super.setChecked(checked);
		invalidate();
	}

	/**
	 * Advances the animation by wall-clock time and returns the eased position. Because dt is
	 * capped at 50ms, a 150ms slide takes at least three frames even after a stall. With
	 * AccelerateInterpolator's default t squared, 50ms into 150ms gives 1/9 of the way.
	 */
	private float getElementFraction() {
		long currentFrameTime = System.currentTimeMillis();
		long dt = Math.min(50, currentFrameTime - lastFrameTime);
		lastFrameTime = currentFrameTime;

		float ret;

		if(animationProgress < animationTarget) {
			animationProgress += dt;
			animationProgress = Math.min(animationProgress, animationTarget);

			float t = animationProgress / animationTarget;
			float it = interpolator.getInterpolation(t);

			ret = animationStart + ((animationEnd - animationStart) * it);
		}
		else {
			// Once progress reaches the target, the exact end value is returned, which onDraw
			// compares with == to detect the last frame.
			ret = animationEnd;
		}

		return ret;
	}

	private boolean isAnimationFinished() {
		return animationProgress >= animationTarget;
	}

	/**
	 * A duration of 0 sets progress 1 against a target of 1, so the animation is finished at once;
	 * otherwise progress restarts at 0 and counts up to the duration in milliseconds.
	 */
	private void startCheckAnimation(float duration) {
		animationStart = 0.0f;
		animationEnd = 1.0f;
		animationProgress = duration == 0.0f
			? 1.0f
			: 0.0f;
		animationTarget = Math.max(1.0f, duration);
		lastFrameTime = System.currentTimeMillis();
		invalidate();
	}

	/**
	 * Same as startCheckAnimation, but the fraction runs from 1 down to 0.
	 */
	private void startUncheckAnimation(float duration) {
		animationStart = 1.0f;
		animationEnd = 0.0f;
		animationProgress = duration == 0.0f
			? 1.0f
			: 0.0f;
		animationTarget = Math.max(1.0f, duration);
		lastFrameTime = System.currentTimeMillis();
		invalidate();
	}

	/**
	 * Centres the chosen label in its rectangle from its measured bounds, then shifts it by
	 * xOffset. Both labels share textPaint, so every call resets or sets the color, shader and
	 * shadow again.
	 */
	void drawLabel(Canvas canvas, boolean isOffLabel, int xOffset) {
		if(isOffLabel) {
			Rect textBounds = new Rect();
			textPaint.getTextBounds(textOff, 0, textOff.length(), textBounds);

			float textWidth = textBounds.right - textBounds.left;
			float textHeight = textBounds.bottom - textBounds.top;
			int textX = (int)(offTextRect.left + (offTextRect.right - offTextRect.left) / 2.0f - textWidth / 2.0f);
			// Adding half the text height to the vertical centre places the baseline so that the
			// glyph bounds sit centred.
			int textY = (int)(offTextRect.top + (offTextRect.bottom - offTextRect.top) / 2.0f + textHeight / 2.0f);

			textPaint.setShader(null);
			if(textColor != 0) {
				textPaint.setColor(textColor);
			}
			else {
				textPaint.setARGB(255, 135, 135, 135);
			}

			textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
			canvas.drawText(textOff, textX + xOffset, textY, textPaint);
		}
		else {
			Rect textBounds = new Rect();
			textPaint.getTextBounds(textOn, 0, textOn.length(), textBounds);

			float textWidth = textBounds.right - textBounds.left;
			float textHeight = textBounds.bottom - textBounds.top;
			int textX = (int)(onTextRect.left + (onTextRect.right - onTextRect.left) / 2.0f - textWidth / 2.0f);
			int textY = (int)(onTextRect.top + (onTextRect.bottom - onTextRect.top) / 2.0f + textHeight / 2.0f);

			if(textColorOn != 0) {
				textPaint.setColor(textColorOn);
				textPaint.setShader(null);
				textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
			}
			else {
				// The gradient is built once, from the baseline found on the first ON-label draw,
				// and reused afterwards.
				if(textGradient == null) {
					textGradient = new LinearGradient(0, textY - textHeight, 0, textY,
						new int[] { Color.argb(255, 0x16, 0xB8, 0xFF), Color.argb(255, 0x48, 0xEA, 0xFF) },
						null,
						Shader.TileMode.CLAMP);
				}

				textPaint.setShader(textGradient);

				textPaint.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0x6D, 0xB5, 0xFF));
			}

			canvas.drawText(textOn, textX + xOffset, textY, textPaint);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDraw(Canvas canvas) {
		// Either the background drawable or the outline stroked in baseColor is drawn, never both.
		if(drawBackground) {
			backgroundDrawable.draw(canvas);
		}

		if(!drawBackground) {
			canvas.drawPath(outlinePath, borderPaint);
		}

		// Settled state: only the fill and label for the current checked state are drawn, with no
		// thumb.
		if(isAnimationFinished()) {
			if(isChecked()) {
				canvas.drawPath(checkedPath, fillPaint);
				if(drawOutline) {
					canvas.drawPath(checkedPath, outlinePaint);
				}
				drawLabel(canvas, false, 0);
			}
			else {
				canvas.drawPath(uncheckedPath, fillPaint);
				if(drawOutline) {
					canvas.drawPath(uncheckedPath, outlinePaint);
				}
				drawLabel(canvas, true, 0);
			}

			// notifyPending was set by the last animated frame. The notifier is posted, not
			// called, so the listener runs after this draw returns; with no listener the flag is
			// just cleared.
			if(notifyPending) {
				notifyPending = false;

				if(toggleListener != null) {
					post(new ToggleNotifier(this));
				}
			}
		}
		else {
			// dx runs from 0 to slideRange as the fraction goes from 0 to 1.
			float fraction = getElementFraction();
			int dx = (int)(slideRange * fraction);

			canvas.save();

			// clip only when the canvas is not hardware accelerated
			int sdk = Build.VERSION.SDK_INT;
			// The SDK check comes first because isHardwareAccelerated exists only from API 11; the
			// SuppressLint on this method covers that call.
			if(sdk < 11 || !canvas.isHardwareAccelerated()) {
				canvas.clipPath(clipPath);
			}

			// The ON label rides slideRange to the left of the OFF label and both move right with
			// dx, so at fraction 0 OFF sits in place and at fraction 1 ON does.
			int off = -slideRange + dx;
			drawLabel(canvas, false, off);

			off = dx;
			drawLabel(canvas, true, off);

			// The translation applies only to the thumb; restore below undoes it together with the
			// clip.
			canvas.translate(dx + thumbOffset, 0.0f);
			canvas.drawPath(thumbPath, fillPaint);
			if(drawOutline) {
				canvas.drawPath(thumbPath, outlinePaint);
			}

			canvas.restore();

			// Keeps frames coming until the settled branch runs.
			postInvalidate();

			if(fraction == animationEnd) {
				notifyPending = true;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;

		// While the finger stays within touchSlop of the view horizontally, the parent is told not
		// to intercept; farther out, interception is allowed again.
		if(event.getAction() == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			boolean allowScroll = x >= -touchSlop && x < getWidth() + touchSlop;

			ViewParent p = getParent();
			if(p != null) {
				p.requestDisallowInterceptTouchEvent(allowScroll);
			}
		}

		// Events during a slide are reported as handled but not passed to CheckBox, so no click
		// can fire until the slide ends.
		if(isAnimationFinished()) {
			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	@Override
	public boolean performClick() {
		boolean toggle = true;

		// If the listener vetoes, the state stays unchanged, no animation starts and false is
		// returned.
		if(toggleListener != null) {
			toggle = toggleListener.canToggle(this);
		}

		if(toggle) {
			// The state is read before super.performClick toggles it, to pick the direction of the
			// 150ms slide.
			boolean starting = isChecked();
			boolean ret = super.performClick();
			if(starting) {
				// was checked, start uncheck animation
				startUncheckAnimation(150);
			}
			else {
				// was unchecked, start check animation
				startCheckAnimation(150);
			}

			return ret;
		}

		return false;
	}
}
