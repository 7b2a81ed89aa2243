package com.valreVel.util;

/**
 * Callback for writing bytes.
 */
public interface WriteCallback
{
    /**
     * count is passed separately from the array, so it need not equal value.length.
     */
    public void onWrite(final int count, final byte[] value);
}
