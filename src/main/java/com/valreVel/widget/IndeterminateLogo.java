package com.valreVel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Plays the frames of a sprite sheet (columns x rows cells, read row by row) in a width x height
 * box at the canvas origin, one frame every frameDelay milliseconds.
 */
public class IndeterminateLogo {
	private final int width;
	private final int height;
	private final Bitmap sheet;
	private final int nFrames;
	private final int columns;
	private final int rows;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect src = new Rect();
	private final Rect dst = new Rect();
	private int padding = 0;
	private float frameDelay = 100;
	private float elapsed = 0;
	private int frame = 0;

	public IndeterminateLogo(int width, int height, Drawable drawable, int nFrames, int columns, int rows) {
		this.width = width;
		this.height = height;
		this.sheet = ((BitmapDrawable) drawable).getBitmap();
		this.nFrames = Math.max(1, nFrames);
		this.columns = Math.max(1, columns);
		this.rows = Math.max(1, rows);
		dst.set(0, 0, width, height);
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getPadding() {
		return padding;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setFrameDelay(float frameDelay) {
		this.frameDelay = frameDelay;
	}

	public void setAlpha(float alpha) {
		paint.setAlpha(Math.round(alpha * 255.0f));
	}

	/**
	 * Advances the animation by delta milliseconds.
	 */
	public void update(float delta) {
		elapsed += delta;
		if (frameDelay > 0 && elapsed >= frameDelay) {
			frame = (frame + (int) (elapsed / frameDelay)) % nFrames;
			elapsed %= frameDelay;
		}
	}

	public void draw(Canvas canvas) {
		int cellW = sheet.getWidth() / columns;
		int cellH = sheet.getHeight() / rows;
		int x = (frame % columns) * cellW;
		int y = (frame / columns) % rows * cellH;
		src.set(x, y, x + cellW, y + cellH);
		canvas.drawBitmap(sheet, src, dst, paint);
	}
}
