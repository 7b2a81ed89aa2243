/*
 * Empty checked exception with no message, cause or fields of its own.
 */
package com.valreVel.androidPlayer.magicradio;

public class EldaviaBroker$MagicRadioException extends Exception {
}
