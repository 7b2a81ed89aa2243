package com.valreVel.widget;

public interface RatingListener {
	public void onRatingChanged(DTRatingView view, int rating);
}
