/*
 * Holds the state of one item in a scrolling list: its texts, request id, cache slot, a weakly
 * held bitmap and a load state that drives its alpha. After the state is set to LOADED, repeated
 * updateFade calls move the item to FADED_IN. reset returns it to CACHE_RESET and clears its
 * bitmap reference.
 */
package com.valreVel.widget;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ScrollItem {
	public int position = -1;
	public long requestId = -1;
	public float alpha = 1.0f;
	private String label;
	private String subLabel;
	private int cacheSlot = -1;
	private boolean loadFailed = false;
	private boolean recycled = false;
	public boolean visible = true;
	public double loadTime = 0;
	private boolean instantLoad = false;
	public ScrollItemState state = ScrollItemState.INIT;
	
	/**
	 * Held weakly, so getBitmap can return null once the bitmap has been collected or reset has
	 * cleared it.
	 */
	WeakReference<Bitmap> bitmapRef;
	
	public void setInstantLoad(boolean instantLoad)
	{
		this.instantLoad = instantLoad;
	}
	
	public String getLabel() {
		return label;
	}
	public String getSubLabel() {
		return subLabel;
	}
	
	public boolean isLoadable() {
		return !loadFailed;
	}
	
	public boolean isNotRecycled() {
		return !recycled;
	}
	
	// update the alpha value depending on current state
	public void updateFade(boolean finish)
	{
		// A LOADED item either starts fading from alpha 0 or, with instant load, jumps straight to
		// FADED_IN. The instant flag applies to one load only.
		if( state == ScrollItemState.LOADED )
		{
			if( !instantLoad )
			{
				Log.d(null, "----- FADING IN " + position);
				state = ScrollItemState.FADING_IN;
				alpha = 0.0f;
			}
			else
			{
				// switch directly to faded in state
				Log.d(null, "LOADED INSTANTLY " + position);
				state = ScrollItemState.FADED_IN;
				alpha = 1.0f;
				
				// reset instant load
				instantLoad = false;
			}
		}
		
		if( state == ScrollItemState.FADING_IN )
		{
			// ease toward full opacity
			alpha += 0.133f*(1.0f-alpha);
			
			// Each call closes 13.3% of the gap to 1, so alpha goes 0.133, 0.248, 0.348 and so on.
			// It passes 0.975 on the 26th step, or finish ends the fade at once.
			if( finish || (alpha > 0.975f) )
			{
				state = ScrollItemState.FADED_IN;
				alpha = 1.0f;
			}
		}
	}
	
	public void recordLoadTime() {
		loadTime = System.currentTimeMillis();
	}
	
	public boolean isStale(double thresholdMS) {
		// Compares against wall-clock milliseconds. While loadTime is still 0, the item counts as
		// stale for any ordinary threshold.
		return System.currentTimeMillis() - loadTime > thresholdMS;
	}
	
	public ScrollItem(int position) {
		super();
		this.position = position;
	}

	public boolean isDrawable() {
		return state == ScrollItemState.LOADED
				|| state == ScrollItemState.FADING_IN
				|| state == ScrollItemState.FADED_IN;
	}

	/**
	 * CACHE_RESET is not a drawable state, so isDrawable turns false after this. Clearing the
	 * reference affects every holder of the same WeakReference.
	 */
	public void reset() {
		state = ScrollItemState.CACHE_RESET;
		cacheSlot = -1;
		alpha = 1.0f;
		
		if(bitmapRef != null)
			bitmapRef.clear();
	}

	public boolean isFadingIn() {
		return state == ScrollItemState.FADING_IN;
	}

	public boolean isCacheReset() {
		return state == ScrollItemState.CACHE_RESET;
	}
	
	public boolean isVisibleState()
	{
		return (state == ScrollItemState.LOADED)
				|| (state == ScrollItemState.FADING_IN)
				|| (state == ScrollItemState.FADED_IN);
	}

	public void setBitmap(Bitmap bmp) {
		bitmapRef = new WeakReference<Bitmap>(bmp);
	}
	
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		
		if(bitmapRef != null) {
			bitmap = bitmapRef.get();
		}
		
		return bitmap;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getIdx() {
		return position;
	}

	public long getId() {
		return requestId;
	}

	public void setId(long id) {
		requestId = id;
	}

	public String getTextOne() {
		return label;
	}

	public void setTextOne(String text) {
		label = text;
	}

	public String getTextTwo() {
		return subLabel;
	}

	public void setTextTwo(String text) {
		subLabel = text;
	}

	public int getCacheSlot() {
		return cacheSlot;
	}

	public void setCacheSlot(int cacheSlot) {
		this.cacheSlot = cacheSlot;
	}
	
	public enum ScrollItemState {
		INIT,
		QUEUED,
		LOADING,
		LOADED,
		FADING_IN,
		FADED_IN,
		CACHE_RESET
	}
}
