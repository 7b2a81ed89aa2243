/*
 * Draws a title bar on a RelativeLayout with its own canvas code: a left home/back region, an
 * optional right region, an optional screen icon, and either a title string or a title image,
 * beneath a search-view child found after inflation. A DTBreadcrumb$State object holds the
 * settings. setState swaps it in and re-syncs the search view and icon, and applyStyle loads the
 * style's drawables and background. drawContents lazily computes leftBounds and rightBounds, which
 * onTouchEvent uses to track presses and fire the click listeners on release. dispatchDraw paints
 * the contents under the children and then an optional fading overlay.
 */
package com.valreVel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valreVel.androidPlayer.R;

public class DTBreadcrumb extends RelativeLayout {
	/**
	 * These match State.style values, and the drawing branches compare against them.
	 */
	static int StyleAlternate = 9;
	static int StyleMediaRouter = 10;
	/**
	 * setState replaces this object, while the other setters change it in place.
	 */
	private DTBreadcrumb$State state;

	private Drawable backgroundDrawable;
	private View autoCompleteContainer;
	private AutoCompleteTextView autoCompleteTextView;
	private ImageView autoCompleteIcon;

	DTSearchView searchView;

	private float density;
	/**
	 * Press flags drive the highlight drawing; cancel, dragging out, or releasing a non-sticky
	 * side clears them.
	 */
	private boolean leftPressed;
	/**
	 * Null means drawContents rebuilds it on the next draw; setLeftWidth resets it.
	 */
	private Rect leftBounds;
	private boolean rightPressed;
	private Rect rightBounds;

	private Drawable homeIcon;
	private int homeIconWidth;
	private int homeIconHeight;
	private Drawable addStationIcon;
	/**
	 * True while the search field has focus; the title then gives up three bar heights to search
	 * instead of one.
	 */
	private boolean searchShrunk;
	private Drawable iconDrawable;
	private int iconWidth;
	private int iconHeight;
	private OnClickListener leftClickListener;
	private OnClickListener rightClickListener;

	/**
	 * Loads the home icon and background for the current style, and a custom leftIconId replaces
	 * the style's home drawable. Style 10 also decodes the noise and separator bitmaps and the
	 * title image that its drawing branches use. Runs from init and again whenever leftIconId
	 * changes.
	 */
	@SuppressLint("NewApi")
	private void applyStyle(Resources res) {
		// style-specific stuff
		switch (state.style) {
		case 9:
			homeIcon = res
					.getDrawable(state.leftIconId == -1 ? R.drawable.alt_breadcrumb_home : state.leftIconId);
			backgroundDrawable = res.getDrawable(R.drawable.alt_breadcrumb_bg);
			break;
		case 10:
			homeIcon = res
					.getDrawable(state.leftIconId == -1 ? R.drawable.mr_breadcrumb_home : state.leftIconId);
			addStationIcon = res.getDrawable(R.drawable.mr_breadcrumb_addstation);

			noiseBitmap = BitmapFactory.decodeResource(res, R.drawable.mr_hdr_noise_pattern);
			separatorBitmap = BitmapFactory.decodeResource(res, R.drawable.mr_hdr_separator_pattern);
			titleDrawable = res.getDrawable(R.drawable.mr_hdr_title);

			backgroundDrawable = new NoiseDrawable(this, noiseBitmap);
			separatorDrawable = new SeparatorDrawable(this, separatorBitmap);
			break;
		default:
			break;
		}

		// Cached so drawContents can centre the icon; the right region's icon reuses these sizes.
		homeIconWidth = homeIcon.getIntrinsicWidth();
		homeIconHeight = homeIcon.getIntrinsicHeight();

		// setBackground exists from API 16; older releases use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			setBackground(backgroundDrawable);
			return;
		}

		setBackgroundDrawable(backgroundDrawable);
	}

	protected DTBreadcrumb() {
		super(null);
	}

	public DTBreadcrumb(Context context) {
		super(context);
		init(context);
	}

	public DTBreadcrumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DTBreadcrumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three context constructors end here. The paints are created before the first draw, and
	 * the state starts as style 9.
	 */
	private void init(Context context) {
		setWillNotDraw(false);
		density = context.getResources().getDisplayMetrics().density;
		state = new DTBreadcrumb$State();

		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		topGradientPaint = new Paint();
		highlightPaint = new Paint();
		highlightLinePaint = new Paint();
		highlightLinePaint.setColor(Color.parseColor("#ff101010"));
		bottomLinePaint = new Paint();
		bottomLinePaint.setColor(Color.BLACK);
		overlayPaint = new Paint();

		applyStyle(context.getResources());
	}

	/**
	 * The older screens' form: leftIconId is the icon of the screen that opened this one (-1: the
	 * home icon), iconId the current screen's icon (-1: none). Flag 2 asks for no bottom
	 * separator, which only the media router style draws.
	 */
	public void setState(int leftIconId, int iconId, String title, int flags) {
		// A fresh State returns search, sticky and show flags to their defaults, and only the
		// current style is carried over.
		DTBreadcrumb$State newState = new DTBreadcrumb$State(iconId, title, false);
		newState.leftIconId = leftIconId;
		newState.style = state.style;
		setState(newState);
		// Runs again because leftIconId may select a different home drawable.
		applyStyle(getResources());
	}

	private OnClickListener homeClickListener;
	private OnClickListener backClickListener;

	/**
	 * The left region goes home, or back when it shows the icon of the screen that opened this
	 * one.
	 */
	public void setHomeClickListener(View.OnClickListener listener) {
		// Both setters install the same dispatcher, which chooses home or back from the state at
		// click time.
		homeClickListener = listener;
		setLeftClickListener(crumbClickListener);
	}

	public void setBackClickListener(View.OnClickListener listener) {
		backClickListener = listener;
		setLeftClickListener(crumbClickListener);
	}

	private final OnClickListener crumbClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back is chosen only when a back listener exists and leftIconId is set; with
			// leftIconId -1 the click always goes home.
			OnClickListener listener = state.leftIconId != -1 && backClickListener != null ? backClickListener : homeClickListener;
			if (listener != null) {
				listener.onClick(v);
			}
		}
	};

	/**
	 * A focused search field takes more of the bar, so the title gets less room.
	 */
	static class QueryFocusListener implements View.OnFocusChangeListener {
		private final DTBreadcrumb breadcrumb;

		QueryFocusListener(DTBreadcrumb breadcrumb) {
			this.breadcrumb = breadcrumb;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only records focus; the title's new room takes effect on the next draw.
			breadcrumb.searchShrunk = hasFocus;
			breadcrumb.invalidate();
		}
	}

	/**
	 * The media router style's background: its noise pattern tiled over the bar.
	 */
	static class NoiseDrawable extends BitmapDrawable {
		NoiseDrawable(DTBreadcrumb breadcrumb, Bitmap pattern) {
			super(breadcrumb.getResources(), pattern);
			// Repeating on both axes tiles the pattern instead of stretching it.
			setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	/**
	 * The media router style's separator: its pattern tiled into a width x height strip.
	 */
	static class SeparatorDrawable {
		private final Paint paint = new Paint();

		SeparatorDrawable(DTBreadcrumb breadcrumb, Bitmap pattern) {
			paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}

		/**
		 * Draws at the canvas origin, so callers translate first.
		 */
		void drawSeparator(Canvas canvas, int width, int height, int alpha) {
			paint.setAlpha(alpha);
			canvas.drawRect(0, 0, width, height, paint);
		}
	}

	public void setStickyLeft(boolean sticky) {
		setSticky(sticky, this.state.stickyRight);
	}

	public void setStickyRight(boolean sticky) {
		setSticky(this.state.stickyLeft, sticky);
	}

	/**
	 * A sticky side stays pressed after release and keeps its highlight until a cancel or a drag
	 * out.
	 */
	public void setSticky(boolean left, boolean right) {
		this.state.stickyLeft = left;
		this.state.stickyRight = right;
	}

	public void setLeftIconId(int resId) {
		this.state.leftIconId = resId;
		applyStyle(getResources());
		invalidate();
	}

	private float animationElapsed;
	private float animationDuration;
	private float frameDelta;
	private boolean animating;
	private double lastFrameTime;

	/**
	 * Returns progress from 0 to 1 based on wall-clock time. Each frame counts as 1 to 59 ms, so a
	 * stall cannot jump the fade. Example with a 300 ms duration and 100 ms since the last frame:
	 * 59 is added, elapsed becomes 59, and the result is about 0.197. Once elapsed reaches the
	 * duration, it clears animating and returns 1.
	 */
	private float advanceAnimation() {
		float f = 1.0f;
		if (animationElapsed >= animationDuration) {
			animating = false;
		} else {
			frameDelta = (float) (System.currentTimeMillis() - lastFrameTime);
			frameDelta = Math.min(59.0f, frameDelta);
			frameDelta = Math.max(1.0f, frameDelta);
			lastFrameTime = System.currentTimeMillis();

			animationElapsed += frameDelta;
			animationElapsed = Math.min(animationDuration, animationElapsed);

			f = animationElapsed / animationDuration;
		}

		return f;
	}

	public void setShowRight(boolean show) {
		state.showRight = show;
	}

	public void setTitle(String title) {
		state.title = title;
	}

	public void setLeftClickListener(OnClickListener listener) {
		leftClickListener = listener;
	}

	public void setRightClickListener(OnClickListener listener) {
		rightClickListener = listener;
	}

	/**
	 * Takes effect only once onFinishInflate has bound a search view; earlier calls are dropped.
	 */
	public void setOnQueryTextListener(final QueryTextListener listener) {
		if (searchView != null) {
			searchView.setOnQueryTextListener(listener);
		}
	}

	public void setOnQueryCloseListener(final QueryCloseListener listener) {
		if (searchView != null) {
			searchView.setOnCloseListener(listener);
		}
	}

	public void setSearchIconified(boolean iconify) {
		if (state.showSearch) {
			if (searchView != null) {
				searchView.setIconified(iconify);
			}
		}
	}

	public void setLeftWidth(int width) {
		leftWidth = width;
		// Clearing leftBounds makes the next draw rebuild it at the new width; postInvalidate also
		// works from a non-UI thread.
		leftBounds = null;
		postInvalidate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindSearchView();
	}

	/**
	 * Checks each direct child, so if there are several DTSearchViews the last one is kept.
	 */
	private void bindSearchView() {
		int count = getChildCount();
		for (int n = 0; n < count; n++) {
			View child = getChildAt(n);
			if (child instanceof DTSearchView) {
				searchView = (DTSearchView) child;
				searchView.setOnQueryTextFocusChangeListener(new QueryFocusListener(
						this));
			}
		}
	}

	private void setSearchViewLeftMargin(final int margin) {
		if (searchView != null) {
			// Relies on the child's params being MarginLayoutParams, as RelativeLayout children's
			// are.
			MarginLayoutParams params = (MarginLayoutParams) searchView
					.getLayoutParams();
			params.leftMargin = margin;
			searchView.setLayoutParams(params);
		}
	}

	private int leftWidth;

	/**
	 * An explicit width wins. Otherwise the region is the bar height plus 4dp plus one pixel: a
	 * height of 48 at density 2 gives 48+8+1=57. Returns 0 before layout.
	 */
	private int getLeftWidth() {
		if (leftWidth > 0) {
			return leftWidth;
		} else {
			int height = getHeight();
			if (height == 0) {
				return 0;
			}
			return height + (int) (4 * density) + 1;
		}
	}

	private TextPaint titlePaint;
	private Paint topGradientPaint;
	private Paint highlightPaint;
	private Paint highlightLinePaint;
	private Paint bottomLinePaint;
	private Bitmap noiseBitmap;
	private Bitmap separatorBitmap;
	private SeparatorDrawable separatorDrawable;
	private Drawable titleDrawable;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Text size is 30% of the height: 48 px gives 14.
		titlePaint.setTextSize((int) (h * 0.3));
		// The right region is anchored to the right edge, so a size change must rebuild it.
		rightBounds = null;

		// Both gradients span the bar's height, so they are rebuilt for each new height.
		LinearGradient gradient = new LinearGradient(0, 0, 0, h - 1,
				Color.parseColor("#ff656565"), Color.parseColor("#ff3e3e3e"),
				Shader.TileMode.CLAMP);
		topGradientPaint.setShader(gradient);

		gradient = new LinearGradient(0, 0, 0, h, Color.parseColor("#ff171717"),
				Color.parseColor("#ff262626"), Shader.TileMode.CLAMP);
		highlightPaint.setShader(gradient);

		if (state.showSearch) {
			setSearchViewLeftMargin(state.showLeft ? getLeftWidth() : 0);
		}

		// The overlay bitmap is reallocated only on a size change; if memory runs out it stays
		// null and dispatchDraw skips the overlay.
		try {
			boolean sizeChanged = (overlayBitmap == null
					|| overlayBitmap.getHeight() != h || overlayBitmap
					.getWidth() != w);
			if (sizeChanged) {
				overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			overlayBitmap = null;
		}
	}

	/**
	 * Consumes down, move, up and cancel itself; only other actions reach RelativeLayout. A press
	 * starts only inside a region, with the left region checked first, and the listeners fire on
	 * up after the pressed state is updated.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			// leftBounds is null until the first draw, so taps before that are ignored.
			if (leftBounds != null && leftBounds.contains((int) x, (int) y)) {
				leftPressed = true;
				invalidate();
			} else if (state.showRight && rightBounds != null
					&& rightBounds.contains((int) x, (int) y)) {
				rightPressed = true;
				invalidate();
			}
		} else if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			if (action == MotionEvent.ACTION_UP) {
				if (leftPressed) {
					if (!state.stickyLeft) {
						leftPressed = false;
					}
					invalidate();
					if (leftClickListener != null) {
						leftClickListener.onClick(this);
					}
				}
				if (rightPressed) {
					if (!state.stickyRight) {
						rightPressed = false;
					}
					invalidate();
					if (rightClickListener != null) {
						rightClickListener.onClick(this);
					}
				}
			} else {
				leftPressed = false;
				rightPressed = false;
				invalidate();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Dragging out of the pressed region drops the press, so lifting the finger outside
			// fires nothing.
			if (leftPressed && leftBounds != null
					&& !leftBounds.contains((int) x, (int) y)) {
				leftPressed = false;
				invalidate();
			} else if (rightPressed && rightBounds != null
					&& !rightBounds.contains((int) x, (int) y)) {
				rightPressed = false;
				invalidate();
			}
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	private Paint overlayPaint;
	private Bitmap overlayBitmap;
	int overlayAlpha;
	int contentAlpha;

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Without a title nothing is drawn, not even the children such as the search field.
		if (state.title == null) {
			return;
		}

		if (animating) {
			float f = advanceAnimation();
			// New content fades in by sqrt while the old frame fades out by the square: at f=0.25,
			// content is 128 and overlay 239.
			overlayAlpha = Math.round(255.0f * (1.0f - f * f));
			contentAlpha = Math.round(255.0f * (float) Math.sqrt(f));
		} else {
			contentAlpha = 255;
			overlayAlpha = 0;
		}

		// Own drawing goes first so the children paint on top of it.
		drawContents(canvas, contentAlpha);
		super.dispatchDraw(canvas);

		// fade out the previous frame on top of the new contents
		if (overlayAlpha > 0) {
			overlayPaint.setAlpha(overlayAlpha);
			if (overlayBitmap != null) {
				canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
			}
			// Requests another frame until the overlay has fully faded.
			invalidate();
		}
	}

	/**
	 * Works left to right, with searchLeftMargin as the x where the next item starts: the left
	 * region, its divider and gap, the icon, then the title. The right region is drawn separately
	 * from the right edge.
	 */
	private void drawContents(Canvas canvas, int alpha) {
		int w = getWidth();
		int h = getHeight();

		int searchLeftMargin = 0;
		if (state.showLeft) {
			if (leftBounds == null) {
				// right is the width minus one, so a width of 57 gives a rect spanning 0 to 56.
				leftBounds = new Rect(0, 0, getLeftWidth() - 1, h);
			}
			if (leftPressed) {
				drawLeftHighlight(canvas, leftBounds, h, alpha);
			}
			
			// Centres the home icon horizontally within the region and vertically within the bar.
			int x = leftBounds.left
					+ ((leftBounds.right - leftBounds.left) - homeIconWidth) / 2;
			int y = (h - homeIconHeight) / 2;

			homeIcon.setBounds(x, y, x + homeIconWidth, y + homeIconHeight);
			homeIcon.setAlpha(alpha);
			homeIcon.draw(canvas);
			searchLeftMargin = leftBounds.right;
			// Style 9 draws a one-pixel gradient divider at the region's edge and leaves a 15dp
			// gap before the next item.
			if (state.style == StyleAlternate) {
				topGradientPaint.setAlpha(alpha);
				canvas.drawLine(searchLeftMargin, 0, searchLeftMargin, h - 1,
						topGradientPaint);
				searchLeftMargin += 15 * density + 0.5f;
			} else if (state.style == StyleMediaRouter) {
				canvas.save();
				// separator height in whole pattern rows, leaving a margin
				int numQuanta = Math.round(
						(float) h / separatorBitmap.getHeight()) - 2;
				int dims = Math.round((numQuanta - 0.5f) * separatorBitmap
						.getHeight());
				int sepWidth = (separatorBitmap.getWidth() * 5 / 2);
				canvas.translate(searchLeftMargin, (h - dims) * 0.5f);
				separatorDrawable.drawSeparator(canvas, sepWidth, dims, alpha);
				canvas.restore();
				searchLeftMargin += 15 * density + 0.5f + sepWidth;
			}
		} else {
			searchLeftMargin += 10 * density + 0.5f;
		}
		if (state.showRight) {
			if (rightBounds == null) {
				// Gives the right region the same width as the left region, measured from the
				// right edge.
				rightBounds = new Rect(w - (getLeftWidth() - 1), 0, w, h);
			}
			if (rightPressed) {
				drawRightHighlight(canvas, rightBounds, h, alpha);
			}
			// The right icon is sized with the home icon's width and height.
			int x = rightBounds.left
					+ ((rightBounds.right - rightBounds.left) - homeIconWidth) / 2;
			int y = (h - homeIconHeight) / 2;

			if (addStationIcon != null) {
				addStationIcon.setBounds(x, y, x + homeIconWidth, y + homeIconHeight);
				addStationIcon.setAlpha(alpha);
				addStationIcon.draw(canvas);
			}
			int separatorX = rightBounds.left;
			if (state.style == StyleAlternate) {
				topGradientPaint.setAlpha(alpha);
				canvas.drawLine(separatorX, 0, separatorX, h - 1,
						topGradientPaint);
			} else if (state.style == StyleMediaRouter) {
				canvas.save();
				// separator height in whole pattern rows, leaving a margin
				int numQuanta = Math.round(
						(float) h / separatorBitmap.getHeight()) - 2;
				int dims = Math.round((numQuanta - 0.5f) * separatorBitmap
						.getHeight());
				int sepWidth = (separatorBitmap.getWidth() * 5 / 2);
				// Places the separator just left of the right region's edge.
				canvas.translate(separatorX - sepWidth,
						(h - dims) * 0.5f);
				separatorDrawable.drawSeparator(canvas, sepWidth, dims, alpha);
				canvas.restore();
			}
		}

		// The screen icon is drawn only in style 9, and only while the search view is absent or
		// collapsed; it moves the title right by its width plus 6dp.
		if (iconDrawable != null) {
			if (searchView == null || searchView.isIconified()) {
				if (state.style == StyleAlternate) {

					int searchTop = (h - iconHeight) / 2;
					iconDrawable.setBounds(searchLeftMargin, searchTop,
							searchLeftMargin + iconWidth, searchTop
									+ iconHeight);
					iconDrawable.setAlpha(alpha);
					iconDrawable.draw(canvas);

					searchLeftMargin += iconWidth + (int) (6 * density + 0.5f);
				}
			}
		}

		// The title is drawn when search is off, or when the search view exists and is collapsed.
		if (!state.showSearch || searchView != null && searchView.isIconified()) {
			// draw text
			if (state.style == StyleAlternate) {
				String title = state.title;

				int textSize = (int) titlePaint.getTextSize();
				int textWidth = (int) titlePaint.measureText(title);
				int maxWidth = w;
				// textLimit is where the title would end plus a 15dp gap. Example: w 480, h 48,
				// density 2, margin 80, text 350 gives a limit of 460; with search on, maxWidth is
				// 432, so the text is ellipsized to 322 px.
				int textLimit = searchLeftMargin + textWidth
						+ (int) (15 * density + 0.5f);
				if (state.showSearch && searchShrunk) {
					maxWidth -= h * 3;
				} else if (state.showSearch) {
					maxWidth -= h;
				}
				if (textLimit > maxWidth) {
					String ellipsized = TextUtils.ellipsize(title,
							titlePaint, textWidth - (textLimit - maxWidth),
							TextUtils.TruncateAt.END).toString();
					title = ellipsized;
				}
				// Places the text 2dp above centre; drawText takes a baseline, so textSize is
				// added back.
				int textTop = (h - textSize) / 2
						- (int) (2 * density + 0.5f);
				titlePaint.setAlpha(alpha);
				canvas.drawText(title, searchLeftMargin,
						textTop + textSize, titlePaint);
			} else if (state.style == StyleMediaRouter) {
				// Style 10 shows the title image centred in the bar instead of the title string.
				canvas.save();
				titleDrawable.setBounds(0, 0,
						titleDrawable.getIntrinsicWidth(),
						titleDrawable.getIntrinsicHeight());
				canvas.translate((getWidth() - titleDrawable
						.getIntrinsicWidth()) * 0.5f,
						(getHeight() - titleDrawable.getIntrinsicHeight())
								* 0.5f);
				titleDrawable.setAlpha(alpha);
				titleDrawable.draw(canvas);
				canvas.restore();
			}
		}
		// Style 10 finishes with a black line along the bottom pixel row.
		if (state.style == StyleMediaRouter) {
			bottomLinePaint.setAlpha(alpha);
			canvas.drawLine(0, h - 1, w, h - 1, bottomLinePaint);
		}
	}

	private void drawLeftHighlight(Canvas canvas, Rect bounds, int h, int alpha) {
		highlightLinePaint.setAlpha(alpha);
		highlightPaint.setAlpha(alpha);
		canvas.drawRect(bounds, highlightPaint);
		// The dark lines trace the inner edge and the bottom of the pressed region.
		canvas.drawLine(bounds.right - 1, 0, bounds.right - 1, h,
				highlightLinePaint);
		canvas.drawLine(bounds.left - 1, h - 1, bounds.right, h - 1,
				highlightLinePaint);
	}

	private void drawRightHighlight(Canvas canvas, Rect bounds, int h, int alpha) {
		highlightLinePaint.setAlpha(alpha);
		highlightPaint.setAlpha(alpha);
		canvas.drawRect(bounds, highlightPaint);
		canvas.drawLine(bounds.left - 1, bounds.top, bounds.left - 1, h,
				highlightLinePaint);
		canvas.drawLine(bounds.left, h - 1, bounds.right - 1, h - 1,
				highlightLinePaint);
	}

	public void setAutoComplete(boolean autocomplete) {
		state.autoComplete = autocomplete;
		// Places the autocomplete container after the left region, as the search view is placed,
		// and raises it and its parts above the other children.
		if (autoCompleteContainer != null) {
			autoCompleteContainer
					.setVisibility(state.autoComplete ? View.VISIBLE : View.GONE);
			MarginLayoutParams params = (MarginLayoutParams) autoCompleteContainer
					.getLayoutParams();
			params.leftMargin = state.showLeft ? getLeftWidth() : 0;
			autoCompleteContainer.setLayoutParams(params);
			autoCompleteContainer.bringToFront();
			autoCompleteTextView.bringToFront();
			autoCompleteIcon.bringToFront();
		}
	}

	public AutoCompleteTextView getAutoCompleteTextView() {
		return autoCompleteTextView;
	}

	public ImageView getAutoCompleteIcon() {
		return autoCompleteIcon;
	}

	/**
	 * Returns the live object, so changes made to it act on the bar directly.
	 */
	public DTBreadcrumb$State getState() {
		return state;
	}

	public void setState(DTBreadcrumb$State state) {
		this.state = state;
		Resources res = getResources();
		// Shows the search view according to showSearch, and either collapses it or restores the
		// saved query expanded, with focus cleared.
		if (this.searchView != null) {
			this.searchView.setVisibility(state.showSearch ? View.VISIBLE : View.GONE);

			if (state.showSearch) {
				setSearchViewLeftMargin(state.showLeft ? getLeftWidth() : 0);
			}
			if (!state.searchExpanded) {
				searchView.setIconified(true);
			} else {
				searchView.setQuery(state.query, false);
				searchView.setIconified(false);
				searchView.clearFocus();
			}
		}

		// Icon sizes are refreshed only when a drawable is found; -1 clears the icon.
		if (state.iconId != -1) {
			iconDrawable = res.getDrawable(state.iconId);
			if (iconDrawable != null) {
				iconWidth = iconDrawable.getIntrinsicWidth();
				iconHeight = iconDrawable.getIntrinsicHeight();
			}
		} else {
			iconDrawable = null;
		}

		// The new state can change the children's margins and what is drawn, so both layout and a
		// redraw are requested.
		requestLayout();
		invalidate();
	}

}
