/*
 * Exception that holds the EldaViaException it was built from, in a package-visible field that
 * callers in this package can read back.
 */
package com.valreVel.androidPlayer.magicradio;

import com.eldavia.api.v4.EldaViaException;

public class EldaviaBroker$CatalogNotFoundException extends Exception {
    EldaViaException mOriginalException;

    public EldaviaBroker$CatalogNotFoundException(EldaViaException originalException) {
        this.mOriginalException = originalException;
    }
}
