/*
 * Shows five stars in a row and lets the user set a rating by touch. Touches map the x position to
 * a rating. Down and move events only repaint the preview, while ACTION_UP stores the rating and
 * notifies the RatingListener when it changed. Layout gives the stars equal weights and posts a
 * RatingRelayout whenever the outer stars differ in width.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DTRatingView extends LinearLayout {

	private RatingListener listener = null;
	private int rating = 0;
	
	public DTRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		
		// convert dp to px  
		int margin = (int) (dm.density * 2 + 0.5f); 
		
		for(int i = 0; i < 5; i++) {
			ImageView iv = new ImageView(context);
			iv.setImageResource(DrawableIds.star_bg);
			
			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			params.setMargins(margin, 0, margin, 0);
			
			addView(iv, params);
		}
		
		setRating(0);
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		
		for(int i = 0; i < 5; i++)
		{
			ImageView iv = (ImageView)getChildAt(i);
			
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
			// Equal weights share the row width among the five stars.
			lp.weight = 1;
			iv.setLayoutParams(lp);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(!hasAlignedStars()) {
			post(new RatingRelayout(this));
		}
	}
	
	private boolean hasAlignedStars() {
		View v1 = getChildAt(0);
		View v2 = getChildAt(4);
		
		// Outer stars within 2 px of each other count as aligned; fewer than five children counts
		// as not aligned.
		return (v1 != null && v2 != null && Math.abs(v1.getWidth() - v2.getWidth()) <= 2);
	}
	
	public void setOnRatingListener(RatingListener listener) 
	{
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean consumed = false;
		
		if(getChildCount() != 5) {
			Log.e("DTRatingView", "invalid child count");
			return consumed;
		}
		
		int rating = 0;
		
		float x = event.getX();
		
		if(x >= getChildAt(0).getLeft())
		{
			// one past the last star whose left edge lies before x
			rating = 1;
			// x inside star 3 passes the left edges of stars 1 to 3, giving 4; paintStars then
			// lights three stars.
			while(rating <= 5 && x > getChildAt(rating-1).getLeft())
				rating++;
		}
		
		int action = event.getAction();
		
		if(action == MotionEvent.ACTION_UP)
		{
			if(rating != this.rating)
			{
				setRating(rating);
				
				if(listener != null)
					listener.onRatingChanged(this, rating);
			}
		}
		else
		{			
			// Previews the touch without changing the stored rating.
			paintStars(rating);
		}
		
		consumed = true;
		
		return consumed;
	}
	
	private void paintStars(int rating) {
		for(int i = 0; i < 5; i++) {
			ImageView iv = (ImageView)getChildAt(i);
			
			int j = i + 1;
			
			// Rating r lights r - 1 stars, so 0 and 1 both show none.
			if(j < rating) {
				iv.setImageResource(DrawableIds.star_selected);
			} else {
				iv.setImageResource(DrawableIds.star_bg);
			}
		}
	}
	
	public void setRating(int rating)
	{
		this.rating = rating;
		paintStars(rating);
	}
	
	public int getRating()
	{
		return rating;
	}
}
