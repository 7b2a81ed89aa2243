package com.valreVel.widget;

public interface ToggleListener {
	public boolean canToggle(DTToggleButton t);

	public void onToggle(DTToggleButton t);
}
