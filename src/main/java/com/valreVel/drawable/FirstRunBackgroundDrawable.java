package com.valreVel.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The first run tour's background: a dark vertical gradient with foreCount faint horizontal lines,
 * the first hOffset pixels below the top and the rest spread evenly below it.
 */
public class FirstRunBackgroundDrawable extends Drawable {
	private static final int TOP_COLOR = 0xFF00695C;
	private static final int BOTTOM_COLOR = 0xFF002420;
	private static final int LINE_COLOR = 0x22FFFFFF;

	private final Paint gradientPaint = new Paint();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int foreCount;
	private final int hOffset;

	public FirstRunBackgroundDrawable(Context context, int foreCount, int hOffset) {
		this.foreCount = foreCount;
		this.hOffset = hOffset;
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		gradientPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, TOP_COLOR, BOTTOM_COLOR, Shader.TileMode.CLAMP));
	}

	@Override
	public void setDither(boolean dither) {
		gradientPaint.setDither(dither);
		linePaint.setDither(dither);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawRect(bounds, gradientPaint);
		if (foreCount <= 0) {
			return;
		}
		float step = (bounds.height() - hOffset) / (float) foreCount;
		for (int i = 0; i < foreCount; i++) {
			float y = bounds.top + hOffset + i * step;
			canvas.drawLine(bounds.left, y, bounds.right, y, linePaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		gradientPaint.setAlpha(alpha);
		linePaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		gradientPaint.setColorFilter(colorFilter);
		linePaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
