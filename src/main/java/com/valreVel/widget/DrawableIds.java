package com.valreVel.widget;

/**
 * Star images of DTRatingView: the platform's empty and filled stars.
 */
public class DrawableIds {
	public static final int star_bg = android.R.drawable.btn_star_big_off;
	public static final int star_selected = android.R.drawable.btn_star_big_on;
}
