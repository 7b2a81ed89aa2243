package com.valreVel.helpers;

import android.media.audiofx.AudioEffect;

public class EqualizerHelper {

	/**
	 * True when the device offers an equalizer effect.
	 */
	public static boolean isSupported() {
		try {
			for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
				if (AudioEffect.EFFECT_TYPE_EQUALIZER.equals(descriptor.type)) {
					return true;
				}
			}
		} catch (Exception e) {
			// no effects framework
		}
		return false;
	}

}
