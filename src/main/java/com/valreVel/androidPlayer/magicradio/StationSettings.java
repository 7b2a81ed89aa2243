package com.valreVel.androidPlayer.magicradio;

import com.eldavia.api.v4.g;

/**
 * What a station plays besides its seed: a mood, a style (genre).
 */
public class StationSettings {
	public final String mood;
	public final String style;

	public StationSettings(String mood, String style) {
		this.mood = mood;
		this.style = style;
	}

	/**
	 * The station's parameters for the Eldavia service; no settings give empty parameters.
	 */
	public static g toMusicParams(StationSettings settings) {
		g params = new g();
		if (settings != null) {
			if (settings.mood != null)
				params.b("mood", settings.mood);
			if (settings.style != null)
				params.b("style", settings.style);
		}
		return params;
	}
}
