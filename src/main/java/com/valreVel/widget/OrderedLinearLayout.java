/*
 * A LinearLayout that draws its children in an order the caller sets. Enabling custom drawing
 * order in the constructor makes the framework ask getChildDrawingOrder for each draw slot. That
 * method reads the slot-to-child table that setChildOrder fills one entry at a time.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class OrderedLinearLayout extends LinearLayout {
	
	int[] drawOrder = null;
	
	public OrderedLinearLayout(Context context)
	{
		this(context, null);
	}
	
	public OrderedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setChildrenDrawingOrderEnabled(true);
	}

	public void setChildOrder(int childNo, int drawPos, int expectedChildCount)
	{
		// Both indexes must be below expectedChildCount.
		if( (childNo > expectedChildCount - 1) || (drawPos > expectedChildCount - 1))
			throw new IllegalStateException("Trying to set order " + drawPos + " for child index "
				+ childNo + ", but only " + expectedChildCount + " children exist");
		
		// A different expected count rebuilds the table and keeps the overlapping prefix. New
		// slots start at 0, so growing from 2 to 3 children leaves slot 2 drawing child 0 until it
		// is set.
		if( (drawOrder == null) || (drawOrder.length != expectedChildCount) )
		{
			Log.d("OLL", "Creating new drawlist for " + expectedChildCount + "children");
			int[] newDrawOrder = new int[expectedChildCount];
			
			// copy old data to new array
			if( drawOrder != null )
			{
				int copyN = Math.min(drawOrder.length, newDrawOrder.length);
				
				for( int i = 0; i < copyN; ++i )
					newDrawOrder[i] = drawOrder[i];
			}
			
			drawOrder = newDrawOrder;
		}
		
		drawOrder[drawPos] = childNo;
	}
	
	@Override
	public int getChildDrawingOrder(int childCount, int i)
	{
		// Maps draw slot i to a child index; with no list set, or for slots beyond it, index order is used.
		return (drawOrder != null && i < drawOrder.length) ? drawOrder[i] : i;
	}
}
