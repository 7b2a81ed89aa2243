package com.valreVel.util;

/**
 * Splits a title into its leading article and the rest, for titles that sort without the article.
 */
public final class SearchTitleMatcher {

    private SearchTitleMatcher() {
    }

    /**
     * True when title starts with an article ("The Wall"); then outTitlePrefix[0] holds the
     * article part ("The ") and outTitlePrefix[1] the rest ("Wall"). Otherwise outTitlePrefix is
     * left as it was.
     */
    public static boolean matches(String title, String[] outTitlePrefix) {
        if (title == null || outTitlePrefix == null || outTitlePrefix.length < 2) {
            return false;
        }
        return StringUtils.splitLeadingArticle(title, outTitlePrefix);
    }
}
