package com.valreVel.widget;

public interface ActionBarBoundsListener {
	public void setLayoutBounds(int l, int t, int r, int b);
}
