package com.valreVel.util;

import android.content.Context;

import com.valreVel.androidPlayer.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static text helpers: hex encoding, edit distance, timecodes, article handling for sort titles,
 * file sizes and version ordering.
 */
public final class StringUtils
{
    /**
     * Lowercase hex with two chars per byte, so {0x0a, 0xff} gives "0aff". A null array returns
     * null and an empty array returns "".
     */
    public static String toHex(final byte[] data)
    {
        final char[] hexmap = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        if (data != null)
        {
            final int count = data.length;

            if (count <= 0) {
                return "";
            }

            final StringBuilder builder = new StringBuilder(count * 2);

            for (int i = 0; i < count; i++)
            {
                // Masking before the shift drops the sign-extension bits of a negative byte, so
                // (byte) 0xA3 indexes 10 ('a') rather than a negative slot.
                builder.append(hexmap[((data[i] & 0xf0) >> 4)]);
                builder.append(hexmap[(data[i] & 0x0f)]);
            }

            return builder.toString();
        }

        return null;
    }

    /**
     * Finds the Levenshtein distance between two Strings.
     *
     * <p>This is the number of changes needed to change one String into
     * another, where each change is a single character modification (deletion,
     * insertion or substitution).</p>
     *
     * <pre>
     * StringUtils.levenshteinDistance(null, *)             = IllegalArgumentException
     * StringUtils.levenshteinDistance(*, null)             = IllegalArgumentException
     * StringUtils.levenshteinDistance("","")               = 0
     * StringUtils.levenshteinDistance("","a")              = 1
     * StringUtils.levenshteinDistance("aaapppp", "")       = 7
     * StringUtils.levenshteinDistance("frog", "fog")       = 1
     * StringUtils.levenshteinDistance("elephant", "hippo") = 7
     * StringUtils.levenshteinDistance("hippo", "elephant") = 7
     * StringUtils.levenshteinDistance("hippo", "zzzzzzzz") = 8
     * StringUtils.levenshteinDistance("hello", "hallo")    = 1
     * </pre>
     *
     * @param str1  the first String, must not be null
     * @param str2  the second String, must not be null
     * @return result distance
     * @throws IllegalArgumentException if either String input {@code null}
     */
    public static int levenshteinDistance(String str1, String str2)
    {
        if (str1 == null || str2 == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        /*
           Rather than creating and retaining a matrix of size n+1 by m+1,
           two single-dimensional arrays of length n+1 are kept. The first, d,
           is the 'current working' distance array that holds the newest distance cost
           counts as we iterate through the characters of str1. Each time we advance
           the index into str2, d and p are switched, so p keeps the previous cost counts
           as required by the algorithm (taking the minimum of the cost count to the left,
           up one, and diagonally up and to the left of the current cost count being calculated).
         */

        int n = str1.length();
        int m = str2.length();

        if (n == 0)
        {
            return m;
        }
        else if (m == 0)
        {
            return n;
        }

        if (n > m)
        {
            // swap the input strings to consume less memory
            final String tmp = str1;
            str1 = str2;
            str2 = tmp;
            // n must take the old m before m is overwritten; after the swap str1 is always the
            // shorter string, and both arrays are sized by it.
            n = m;
            m = str2.length();
        }

        int p[] = new int[n+1]; //'previous' cost array, horizontally
        int d[] = new int[n+1]; // cost array, horizontally
        int _d[]; //placeholder to assist in swapping p and d

        // indexes into strings str1 and str2
        int i; // iterates through str1
        int j; // iterates through str2

        char t_j; // jth character of str2
        int cost; // cost

        for (i = 0; i<=n; i++)
        {
            // Row zero: turning the first i chars of str1 into an empty string costs i deletions.
            p[i] = i;
        }

        for (j = 1; j<=m; j++)
        {
            t_j = str2.charAt(j-1);
            // Column zero: building the first j chars of str2 from nothing costs j insertions.
            d[0] = j;

            for (i=1; i<=n; i++)
            {
                cost = str1.charAt(i-1)==t_j ? 0 : 1;
                // minimum of cell to the left+1, to the top+1, diagonally left and up +cost
                d[i] = Math.min(Math.min(d[i-1]+1, p[i]+1),  p[i-1]+cost);
            }

            // copy current distance counts to 'previous row' distance counts
            _d = p;
            p = d;
            d = _d;
        }

        // our last action in the above loop was to switch d and p, so p now
        // actually has the most recent cost counts
        return p[n];
    }

    /**
     * Formatter used to format timecodes. To use in a thread-safe way, lock on the Formatter object.
     */
    public static final StringBuilder formatBuffer = new StringBuilder();
    /**
     * Output accumulates in formatBuffer, so callers must hold the formatter lock from reset until
     * toString. The locale is fixed when the class loads.
     */
    public static final Formatter formatter = new Formatter(formatBuffer, Locale.getDefault());
    public static final Object[] formatArgs = new Object[5];
    public static final int[] millisPerUnit = { 1000, 60 * 1000, 60 * 60 * 1000, 24 * 60 * 60 * 1000 }; // second, minute, hour, day

    public static String formatDurationWithContext(Context context, long elapsedSeconds)
    {
        // Under one hour uses the short format, so 3599 is short and 3600 is long.
        final int format = (elapsedSeconds < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        final String formatString = context.getString(format);
        return formatTimecode(elapsedSeconds, formatString);
    }

    /**
     * Like formatDurationWithContext, for a player position or duration in milliseconds: 125000
     * gives the short format for 125 seconds.
     */
    public static String stringForTime(Context context, long timeMs)
    {
        return formatDurationWithContext(context, timeMs / 1000);
    }

    /**
     * The format string picks arguments by position 1 to 5. For 3725 seconds they are hours 1,
     * total minutes 62, minutes 2, total seconds 3725 and seconds 5.
     */
    public static String formatTimecode(long elapsedSeconds, String formatString)
    {
        // Synchronize on the formatter, since it's thread-hostile.
        synchronized (formatter) {
            // The formatter appends, so without this reset the previous result would prefix the
            // new one.
            formatBuffer.setLength(0);
            formatArgs[0] = elapsedSeconds / 3600;          /* hours */
            formatArgs[1] = elapsedSeconds / 60;            /* total minutes */
            formatArgs[2] = (elapsedSeconds / 60) % 60;     /* minutes */
            formatArgs[3] = elapsedSeconds;                 /* total seconds */
            formatArgs[4] = elapsedSeconds % 60;            /* seconds */
            return formatter.format(formatString, formatArgs).toString();
        }
    }

    /**
     * val must be non-null and results must hold at least two slots. On a match, results[0] gets
     * the leading symbols plus the article and its space, and results[1] gets the rest: "The Wall"
     * gives "The " and "Wall". With no match, results is left untouched and false is returned.
     */
    public static boolean splitLeadingArticle(String val, String[] results)
    {
        boolean stripped = false;

        int leadingSpaces = 0;

        // Counts every leading non-letter, non-digit character, not just spaces, so the article
        // may follow a quote or bracket.
        for (int i = 0; i < val.length(); i++)
        {
            if (!Character.isLetterOrDigit(val.charAt(i)))
            {
                leadingSpaces++;
            }
            else
            {
                break;
            }
        }

        if (articles != null)
        {
            String lower = val.toLowerCase();

            // The first entry in list order wins. Each entry ends in a space, so "a " cannot match
            // "An" and "the " cannot match "Theatre".
            for (String article : (ArrayList<String>) articles)
            {
                if (lower.startsWith(article, leadingSpaces))
                {
                    int index = leadingSpaces + article.length();

                    results[0] = val.substring(0, index);
                    results[1] = val.substring(index);
                    stripped = true;
                    break;
                }
            }
        }

        return stripped;
    }

    /**
     * Removes one leading article or, failing that, one ", the"-style suffix: "The Wall" and
     * "Wall, The" both give "Wall". Null passes through.
     */
    public static String stripLeadingArticle(String val)
    {
        if (val == null)
        {
            return val;
        }

        int leadingSpaces = 0;

        for (int i = 0; i < val.length(); i++)
        {
            if (!Character.isLetterOrDigit(val.charAt(i)))
            {
                leadingSpaces++;
            }
            else
            {
                break;
            }
        }

        String lower = val.toLowerCase();

        if (articles != null)
        {
            for (String article : (ArrayList<String>) articles)
            {
                if (lower.startsWith(article, leadingSpaces))
                {
                    int index = leadingSpaces + article.length();

                    // The leading symbols counted above are dropped together with the article.
                    val = val.substring(index);
                    return val;
                }
            }
        }

        if (suffixArticles != null)
        {
            for (String article : (ArrayList<String>) suffixArticles)
            {
                if (lower.endsWith(article))
                {
                    int index = val.length() - article.length();
                    val = val.substring(0, index);
                    return val;
                }
            }
        }

        return val;
    }

    /**
     * Tidies a tag value: NUL and other control characters count as spaces, each run of spaces
     * becomes one space and both ends are trimmed, so " A\u0000 B " gives "A B". Null passes
     * through.
     */
    public static String cleanName(String val)
    {
        if (val == null)
        {
            return val;
        }

        final StringBuilder builder = new StringBuilder(val.length());
        boolean pendingSpace = false;

        for (int i = 0; i < val.length(); i++)
        {
            final char c = val.charAt(i);

            if (Character.isWhitespace(c) || Character.isISOControl(c))
            {
                pendingSpace = (builder.length() > 0);
            }
            else
            {
                if (pendingSpace)
                {
                    builder.append(' ');
                    pendingSpace = false;
                }

                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Turns "Wall, The" into "The Wall". The rest of the title keeps its original case, and only
     * the first matching suffix is moved.
     */
    public static String moveSuffixArticleToFront(String val)
    {
        if (val == null)
        {
            return val;
        }

        final String lower = val.toLowerCase();

        if (suffixArticles != null)
        {
            for (String article : (ArrayList<String>) suffixArticles)
            {
                if (lower.endsWith(article))
                {
                    // copy just the article without the comma
                    final char[] articleNoComma = article.substring(2).toCharArray();

                    // Uppercase the article
                    articleNoComma[0] = Character.toUpperCase(articleNoComma[0]);

                    val = new String(articleNoComma) + " " + val.substring(0, val.length() - article.length());
                    break;
                }
            }
        }

        return val;
    }

    /**
     * Returns null for zero or negative sizes. Separators follow the default locale.
     */
    public static String formatFileSize(final long sizeInBytes)
    {
        if (sizeInBytes <= 0L)
        {
            return null;
        }

        final String[] units = { "B", "kB", "MB", "GB", "TB", "PB", "EB" };
        // The floor of log base 1024: 1536 gives 1, so 1.5 kB, and 1023 gives 0, so "1,023 B".
        // Long.MAX_VALUE is below 1024^7, so the index stays within "EB".
        final int digitGroups = (int) (Math.log10(sizeInBytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(sizeInBytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Seconds are shown only when the total is under a minute. With shortForm false, 90061000 ms
     * gives "1 day, 1 hour, 1 min". Zero or negative input gives the "0" form, because only
     * positive fields are printed.
     */
    public static String formatElapsedTime(final long timestamp_ms, final boolean shortForm)
    {
        final String[] units = {"day", "hour", (shortForm ? "minute" : "min"), (shortForm ? "second" : "sec")};

        // split timestamp into days, hours, minutes, seconds
        long elapsed_ms = timestamp_ms;
        long timeLeft = elapsed_ms;
        final long[] times = new long[4];

        times[0] = TimeUnit.DAYS.convert(elapsed_ms, TimeUnit.MILLISECONDS);
        timeLeft -= TimeUnit.MILLISECONDS.convert(times[0], TimeUnit.DAYS);

        times[1] = TimeUnit.HOURS.convert(timeLeft, TimeUnit.MILLISECONDS);
        timeLeft -= TimeUnit.MILLISECONDS.convert(times[1], TimeUnit.HOURS);

        times[2] = TimeUnit.MINUTES.convert(timeLeft, TimeUnit.MILLISECONDS);

        // if less than a minute, include seconds
        if ((times[0] == 0) && (times[1] == 0) && (times[2] == 0))
        {
            timeLeft -= TimeUnit.MILLISECONDS.convert(times[2], TimeUnit.MINUTES);
            times[3] = TimeUnit.SECONDS.convert(timeLeft, TimeUnit.MILLISECONDS);
        }

        // form string
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < times.length; i++)
        {
            if (times[i] > 0)
            {
                // Adds "s" unless the count is exactly 1.
                builder.append(String.format("%d %s%s, ", times[i], units[i], (times[i] == 1 ? "" : "s")));
            }
        }

        if (builder.length() == 0)
        {
            return String.format("0 %s", (shortForm ? "seconds" : "secs"));
        }
        else
        {
            // Trims the trailing ", " left by the last field.
            return builder.toString().substring(0, builder.length() - 2);
        }
    }

    /**
     * Filled once in the static block. Prefix entries end up as "the ", and suffix entries as ",
     * the".
     */
    public static ArrayList articles = new ArrayList();
    public static ArrayList suffixArticles = new ArrayList();

    public static int[] punctuationChars = {
            '\u2026', '\u20ac', '\u2022', '\u2013', '\u2014' };

    /**
     * The default language is read once, at class load; changing the device locale later does not
     * change these lists.
     */
    static
    {
        final String language = Locale.getDefault().getLanguage();

        articles.addAll(Arrays.asList("The", "A", "An"));
        suffixArticles.add("The");

        // Spanish
        articles.addAll(Arrays.asList("El", "La", "Los", "Las", "Uno", "Una"));
        suffixArticles.addAll(Arrays.asList("El", "La", "Los", "Las"));

        // French
        articles.addAll(Arrays.asList("Le", "L'", "Les", "Un", "Une", "Des"));
        suffixArticles.addAll(Arrays.asList("Le", "L'", "Les"));

        // German
        articles.addAll(Arrays.asList("Das", "Der", "Ein", "Eine"));
        suffixArticles.addAll(Arrays.asList("Das", "Der"));
        // "Die" is added only when the default language is German, so elsewhere titles starting
        // with it keep the word.
        if (language.equals(Locale.GERMAN.getLanguage())) {
            articles.add("Die");
            suffixArticles.add("Die");
        }

        // Italian
        articles.addAll(Arrays.asList("Il", "Lo", "Gli"));
        suffixArticles.addAll(Arrays.asList("Il", "Lo", "Gli"));
        if (language.equals(Locale.ITALIAN.getLanguage())) {
            articles.add("I");
            suffixArticles.add("I");
        }

        // Portuguese
        if (language.equals("pt"))
        {
            articles.addAll(Arrays.asList("O", "Os", "As"));
            suffixArticles.addAll(Arrays.asList("O", "Os", "As"));
        }

        // Normalising must run after every add so that entries from the language branches get the
        // same form.
        for (int i = 0; i < articles.size(); i++)
        {
            articles.set(i, ((String) articles.get(i)).trim().toLowerCase() + " ");
        }

        for (int i = 0; i < suffixArticles.size(); i++)
        {
            suffixArticles.set(i, ", " + ((String) suffixArticles.get(i)).trim().toLowerCase());
        }
    }

    /**
     * U+200F is the Unicode right-to-left mark; prepending it makes text that starts with neutral
     * or left-to-right characters lay out from the right.
     */
    public static CharSequence withRtlMarkIfNeeded(Context context, CharSequence sequence)
    {
        if (CompatUtils.isLayoutRtl(context))
        {
            return "\u200F" + sequence;
        }
        else
        {
            return sequence;
        }
    }

    /**
     * Splits on runs of non-alphanumerics. Numeric parts compare as numbers, so "1.10" is after
     * "1.9". Null sorts first, and "1.2" sorts before "1.2.1".
     */
    public static class VersionComparator implements Comparator<String>
    {
        public static int compareVersions(final String v1, final String v2)
        {
            if ((v1 == null) && (v2 == null))
            {
                return 0;
            }

            if (v1 == null) {
                return -1;
            }

            if (v2 == null) {
                return 1;
            }

            final String separators = "[^a-zA-Z0-9]+";
            final String[] leftParts = v1.split(separators);
            final String[] rightParts = v2.split(separators);

            int idx = 0;
            final int len = Math.min(leftParts.length, rightParts.length);

            // Runs len + 1 times so the extra pass reaches the length checks. idx always equals i.
            for (int i = 0; i <= len; i++)
            {
                if (idx == leftParts.length)
                {
                    if (idx == rightParts.length)
                    {
                        return 0;
                    }
                    else
                    {
                        return -1;
                    }
                }

                if (idx == rightParts.length)
                {
                    return 1;
                }

                // try to compare numbers
                int leftNum = Integer.MAX_VALUE;
                try
                {
                    leftNum = Integer.parseInt(leftParts[idx]);
                }
                catch (final Exception ignored)
                {
                }

                int rightNum = Integer.MAX_VALUE;
                try
                {
                    rightNum = Integer.parseInt(rightParts[idx]);
                }
                catch (final Exception ignored)
                {
                }

                if (leftNum != rightNum)
                {
                    // Cannot overflow: parts hold no sign, so both values lie in 0 to
                    // Integer.MAX_VALUE.
                    return leftNum - rightNum;
                }

                // compare strings
                int result = leftParts[idx].compareTo(rightParts[idx]);

                if (result != 0)
                {
                    return result;
                }

                // part is the same, continue loop
                idx++;
            }

            // No differences found
            return 0;
        }

        @Override
        public int compare(final String object1, final String object2)
        {
            return compareVersions(object1, object2);
        }
    }
}
