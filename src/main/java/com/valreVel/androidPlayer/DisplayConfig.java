package com.valreVel.androidPlayer;

/**
 * Display-derived artwork sizes: medium artwork is the longer display side divided by
 * sizeDivisor (854 / 2 = 427, then rounded up to 440).
 */
class DisplayConfig {
	static final int sizeDivisor = 2;
}
