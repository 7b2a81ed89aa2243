/*
 * Declares an empty inner class, ActionBarDrawerToggleWrapper, with no members.
 */
package com.valreVel.util;

public class LPreviewUtilsBase {
    public class ActionBarDrawerToggleWrapper {
    }
}
