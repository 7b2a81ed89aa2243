/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): the error that
 * every Firestore Task and snapshot listener reports here.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
