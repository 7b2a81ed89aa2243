package com.valreVel.widget;

import android.text.method.ScrollingMovementMethod;

/**
 * Lets a single-line text view scroll its text sideways for the marquee.
 */
public class MarqueeMovement extends ScrollingMovementMethod {
}
