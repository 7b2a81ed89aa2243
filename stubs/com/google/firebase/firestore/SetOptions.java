/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): the merge option
 * of DocumentReference.set.
 */
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
