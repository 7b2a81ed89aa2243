/*
 * Declares an empty class with no members.
 */
package com.valreVel.util;

public class LPreviewUtils
{
}
