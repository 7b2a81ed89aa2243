/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): the placeholder
 * value that asks the server to fill in its own time.
 */
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
