package com.valreVel.widget;

/**
 * Told of a paged scroll view's position, in pages (1.5 is half way between the second and the
 * third page).
 */
public interface ScrollOffsetListener {
	void onScrollOffsetChanged(float offset);
}
