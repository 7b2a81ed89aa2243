package com.valreVel.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Loose comparison of artist, album and song names from different catalogues.
 */
public final class StringSimilarity {

    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern BRACKETED = Pattern.compile("\\s*[\\(\\[\\{][^\\)\\]\\}]*[\\)\\]\\}]");
    private static final Pattern FEATURING = Pattern.compile("\\s+(feat\\.?|ft\\.|featuring)\\s+.*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern NON_ALNUM = Pattern.compile("[^\\p{L}\\p{N} ]");

    private StringSimilarity() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A name as a catalogue search expects it: accents removed, bracketed additions ("(Live)",
     * "[Remastered]") and "feat." credits dropped, spaces collapsed. Case is kept.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        String result = Normalizer.normalize(s, Normalizer.Form.NFD);
        result = DIACRITICS.matcher(result).replaceAll("");
        result = BRACKETED.matcher(result).replaceAll("");
        result = FEATURING.matcher(result).replaceAll("");
        result = SPACES.matcher(result).replaceAll(" ").trim();
        return result.length() > 0 ? result : s.trim();
    }

    /**
     * normalize, then lower case, punctuation removed and a leading "the " dropped, so that
     * "The Wall (Remastered)" and "wall" compare equal.
     */
    public static String simplify(String s) {
        if (s == null) {
            return null;
        }
        String result = normalize(s).toLowerCase(Locale.US);
        result = NON_ALNUM.matcher(result).replaceAll(" ");
        result = SPACES.matcher(result).replaceAll(" ").trim();
        if (result.startsWith("the ")) {
            result = result.substring(4);
        }
        return result;
    }

    /**
     * True when a and b differ (case ignored) by at most percent per cent of the longer one's
     * length, counted in single character edits: with 15, two 20 letter names may differ in 3.
     * Two nulls or empty strings are similar; one alone is not.
     */
    public static boolean isSimilar(String a, String b, int percent) {
        if (a == null || a.length() == 0 || b == null || b.length() == 0) {
            return (a == null || a.length() == 0) && (b == null || b.length() == 0);
        }
        String la = a.toLowerCase(Locale.US);
        String lb = b.toLowerCase(Locale.US);
        if (la.equals(lb)) {
            return true;
        }
        int maxLength = Math.max(la.length(), lb.length());
        int distance = distance(la, lb);
        return distance * 100 <= percent * maxLength;
    }

    // Levenshtein distance with two rows.
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            char ca = a.charAt(i - 1);
            for (int j = 1; j <= b.length(); j++) {
                int cost = ca == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] tmp = prev;
            prev = cur;
            cur = tmp;
        }
        return prev[b.length()];
    }
}
