/*
 * A page indicator that draws a row of circular dots, one per page, with the current dot shaped
 * according to a fractional page offset. onSizeChanged and setPageCount call measureItems, which
 * sets the dot size from the content height, works out the row width and allocates two square
 * offscreen bitmaps. onDraw splits pageOffset into the floor and ceiling indices. drawDots then
 * paints every other dot, and drawSelected renders those two through drawHighlight into the
 * bitmaps.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

public class DTPageIndicator extends View {

	public int	color;
	public int highlightColor;

	public float spacingFactor;
	
	public int pageCount = 0;
	public float pageOffset = 0;
	public int contentWidth;
	public int availableHeight;
	public int availableWidth;
	public int itemSize, offsetX;
	/**
	 * Both are recomputed in onDraw; -1 means "draw nothing for this slot".
	 */
	public int selectedIndex, nextIndex;
	
	public Paint		paint;
		
	public Bitmap[] pageBitmaps;
	public Canvas maskCanvas;
	public Xfermode xfermode;
	/**
	 * drawIndex is only the loop counter in drawDots.
	 */
	public int	halfSize, drawIndex;
	
	public void setPageOffset (float offset) {
		
		pageOffset = offset;
		invalidate ();
	}
	
	public void setPageCount (int pageCount) {
		
		this.pageCount = pageCount;
		measureItems (getWidth (), getHeight());
		invalidate ();
	}
	
	public void setColor (int color) {

		this.color = color;
		invalidate ();
	}
	
	public void setHighlightColor (int color) {

		this.highlightColor = color;
		invalidate ();
	}
	
	public void setSpacingFactor (float spacing) {
		
		this.spacingFactor = spacing;
		invalidate ();
	}
	
	public final void measureItems (int w, int h) {
		
		availableWidth 	= w - getPaddingLeft() - getPaddingRight();
		availableHeight = h - getPaddingTop() - getPaddingBottom();
		
		// The dot diameter equals the content height. With a height of 20, 5 pages and spacing
		// 0.25, the dots are 20 wide and the row is 100 + round(0.25*4*20) = 120 wide.
		itemSize = availableHeight;
		contentWidth = pageCount * itemSize;
		contentWidth += Math.round(spacingFactor * (pageCount - 1) * itemSize);
		
		if (itemSize > 0) {
			
			// A bitmap is allocated again only when it is missing or the dot size has changed.
			if (pageBitmaps[0] 	== null || pageBitmaps[0].getWidth () != itemSize)
			pageBitmaps[0] 		= Bitmap.createBitmap (itemSize, itemSize, Bitmap.Config.ARGB_8888);
			
			if (pageBitmaps[1] 	== null || pageBitmaps[1].getWidth () != itemSize)
			pageBitmaps[1] 		= Bitmap.createBitmap (itemSize, itemSize, Bitmap.Config.ARGB_8888);
		}		
	}
	
	public DTPageIndicator (Context context, AttributeSet attrs) {
		
		super (context, attrs, 0);
		
		spacingFactor = 0.25f;
		color = Color.BLUE;
		highlightColor = Color.RED;
		
		maskCanvas = new Canvas ();
		pageBitmaps = new Bitmap[2];
		paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		xfermode = new PorterDuffXfermode (PorterDuff.Mode.DST_IN);
	}	
	
	public final void drawHighlight (Bitmap b, float offset) {
		
    	/*	Erase the previous offset circle at the previous bitmap location    	
    	 * 
    	 */
    	
    	b.eraseColor (0);
    	
    	// From here the shared canvas draws into the given bitmap.
    	maskCanvas.setBitmap (b);
    	
    	paint.setColor (color);
    	maskCanvas.drawCircle (itemSize * 0.5f, itemSize * 0.5f, itemSize * 0.5f, paint);
    	// Under DST_IN, only the parts of the dot covered by the next circle are kept. The result
    	// is the dot clipped to a circle shifted by offset dot widths: 0 keeps the whole dot, 0.5
    	// keeps a lens, and ±1 or more keeps nothing.
    	paint.setXfermode (xfermode);
   
    	paint.setColor (highlightColor);
    	maskCanvas.drawCircle (itemSize * (0.5f + offset), itemSize * 0.5f, itemSize * 0.5f, paint);
    	paint.setXfermode (null);
	}
	
	public final void drawDots (Canvas c) {
		
		c.save();
		// The row is centred horizontally inside the padding and placed on the vertical middle of
		// the content.
		c.translate (getPaddingLeft() + (availableWidth - contentWidth) * 0.5f,
				getPaddingTop() + availableHeight * 0.5f);
    
		for (drawIndex = 0; drawIndex < pageCount; ++drawIndex) {
    		
    		if (drawIndex != selectedIndex && drawIndex != nextIndex) {
    		
    			c.save();
    			// Dot i is centred at round(i*size + i*spacing*size) + round(size/2). With size 20
    			// and spacing 0.25, dot 2 sits at 50 + 10 = 60.
    			c.translate (Math.round((drawIndex * itemSize + drawIndex * spacingFactor * itemSize)) 
    							+ Math.round(itemSize * 0.5f), 0);
   			
    			paint.setColor(color);
    			c.drawCircle (0, 0, itemSize * 0.5f, paint);
    			c.restore();
    		}
    	}
		
		c.restore();
	}
	
	public final void drawSelected (Canvas c) {
		
		c.save();
		
		halfSize = (int)Math.floor(itemSize * 0.5f);
		offsetX = (int)Math.floor ((availableWidth - contentWidth) * 0.5f);
		c.translate (getPaddingLeft () + offsetX, getPaddingTop() + halfSize);
		
		if (selectedIndex >= 0) {

			// The offset is doubled, so at pageOffset 2.25 the selected dot gets 0.5 and the next
			// dot gets -1.5.
			drawHighlight (pageBitmaps[0], (pageOffset - selectedIndex) * 2.f);
			
			c.save();
			
			offsetX = Math.round ((selectedIndex * itemSize + selectedIndex * spacingFactor * itemSize));
			c.translate (offsetX += Math.round(itemSize * 0.5f), 0);
			paint.setColor(color);

			// Drawing at minus half the size centres the bitmap on the translated dot position.
			c.drawBitmap (pageBitmaps[0], -halfSize, -halfSize, null);
			c.restore();
		}
		
		if (nextIndex >= 0) {
			
			drawHighlight (pageBitmaps[1], (pageOffset - nextIndex) * 2.f);
			
			c.save();
			
			offsetX = Math.round ((nextIndex * itemSize + nextIndex * spacingFactor * itemSize));
			c.translate (offsetX += Math.round(itemSize * 0.5f), 0);
			
			paint.setColor(color);
			c.drawBitmap (pageBitmaps[1], -halfSize, -halfSize, null);
			
			c.restore();
		}
		
		c.restore();
	}	
	
	@Override
	public void onDraw (Canvas c) {

		super.onDraw(c);
		
	    selectedIndex = (int)Math.floor (pageOffset);
	    nextIndex = (int)Math.ceil (pageOffset);

	    // A negative offset drops the selected slot. A ceiling past the last page drops the next
	    // slot: 4.3 with 5 pages gives 4 and -1.
	    selectedIndex = (selectedIndex < 0) ? -1 : selectedIndex;
	    nextIndex = (nextIndex > pageCount - 1) ? -1 : nextIndex;
	    
	    // The plain dots are drawn first, then the two affected dots on top of them.
	    drawDots (c);
	    drawSelected (c);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		
		// The sizes and bitmaps are recomputed for the new view size.
		measureItems (w, h);
	}
}
