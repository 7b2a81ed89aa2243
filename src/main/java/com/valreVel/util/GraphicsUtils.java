/*
 * Colour helpers on packed ARGB ints: a perceived-luminance measure with a dark test, HSV
 * brightness scaling, blending toward white, and Drawable tint wrappers.
 */
package com.valreVel.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class GraphicsUtils {
	static public int getLuminance(final int color) {
		final int[] basic = { Color.red(color), Color.green(color), Color.blue(color) };
		// The weights add up to 1.0, so the result runs from 0 to 255; pure white gives 255.
		return (int)Math.sqrt(basic[0] * basic[0] * 0.241 + basic[1] * basic[1] * 0.691 + basic[2] * basic[2] * 0.068);
	}
	
	static public boolean isDark(final int color) {
		// For example, pure red gives sqrt(255²·0.241) ≈ 125, which is under 130 and so counts as
		// dark.
		return getLuminance(color) < 130;
	}
	
	public static int scaleBrightness(final int input, final float s) {
		final float[] hsv = new float[3];
		Color.colorToHSV(input, hsv);
		// s is the fraction of HSV value taken away, so s = 0.3 keeps 70% of the value.
		hsv[2] *= (1.0f - s);
		return Color.HSVToColor(hsv);
	}
	
	static public int darken(final int color) {
		return scaleBrightness(color, 0.3f);
	}
	
	static public int blendWithWhite(final int c, final float p) {
		final float pb = 1.0f - p;
		// Alpha is kept, and p = 0 leaves each channel as it is while p = 1 turns it to 255. For
		// example, p = 0.5 on red 100 gives (0.5·100/255 + 0.5)·255 = 177.5, which becomes 177.
		return Color.argb(Color.alpha(c), (int)((pb * Color.red(c) / 255.0f + 1.0f * p) * 255), (int)((pb * Color.green(c) / 255.0f + 1.0f * p) * 255), (int)((pb * Color.blue(c) / 255.0f + 1.0f * p) * 255));
	}
	
	static public void applyTint(final Drawable d, final int iconColor) {
		d.setTint(iconColor);
	}
	
	static public void applyTintList(final Drawable d, final ColorStateList tint) {
		d.setTintList(tint);
	}
}
