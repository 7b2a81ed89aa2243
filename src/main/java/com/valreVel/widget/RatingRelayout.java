package com.valreVel.widget;

/**
 * Asks a DTRatingView for another layout pass, posted from its onLayout.
 */
public class RatingRelayout implements Runnable {
	private final DTRatingView view;

	public RatingRelayout(DTRatingView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.requestLayout();
	}
}
