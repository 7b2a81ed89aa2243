/*
 * Stand-in for the unserved Google User Messaging Platform SDK (com.google.android.ump): the
 * parameters of a consent update. The project sets none.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
