package com.valreVel.widget;

public interface TransitionListener {
	public void onNextImageShown(DTTransitionImageView view, String key);
}
