package com.valreVel.androidPlayer;

/**
 * A scrolled view whose first visible item can be read and restored, in items (a grid may report
 * a fraction of a row).
 */
public interface VisibleIndexProperty {
	public float getVisibleIndex();
	public void setVisibleIndex(float visibleIndex);
}
