package com.valreVel.widget;

public interface PullListener {
	public void onRefresh();
}
