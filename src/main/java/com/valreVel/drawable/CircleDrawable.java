package com.valreVel.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A ring of the given colour and stroke width, as large as the bounds allow.
 */
public class CircleDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int thickness;

	public CircleDrawable(int color, int thickness) {
		this.thickness = thickness;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float radius = (Math.min(bounds.width(), bounds.height()) - thickness) / 2f;
		if (radius > 0) {
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
