package com.valreVel.androidPlayer;

import com.valreVel.util.StringSimilarity;

import java.util.regex.Pattern;

/**
 * Prepares album, artist and title names for a release search and for comparing them with the
 * releases found.
 */
final class TextNormalizer {
	// the media store's name for a missing tag
	private static final String UNKNOWN = "<unknown>";
	private static final Pattern BRACKETED = Pattern.compile("\\s*[\\(\\[\\{][^\\)\\]\\}]*[\\)\\]\\}]");
	private static final Pattern SPACES = Pattern.compile("\\s+");

	private TextNormalizer() {
	}

	/**
	 * The name without bracketed additions ("(Disc 1)", "[Remastered]") and extra spaces; null for
	 * a missing, empty or unknown name.
	 */
	static String clean(String text) {
		if (text == null || UNKNOWN.equals(text.trim())) {
			return null;
		}
		String result = BRACKETED.matcher(text).replaceAll("");
		result = SPACES.matcher(result).replaceAll(" ").trim();
		if (result.length() == 0) {
			result = SPACES.matcher(text).replaceAll(" ").trim();
		}
		return result.length() > 0 ? result : null;
	}

	/**
	 * The cleaned name in lower case, without accents, punctuation and a leading "the".
	 */
	static String normalizeForMatch(String text) {
		return StringSimilarity.simplify(clean(text));
	}
}
