/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore). There is no
 * Firestore service here: references can be built, but every read, write and delete completes its
 * Task with a FirebaseFirestoreException, and each snapshot listener receives that exception once.
 * No snapshot is ever produced.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseFirestore {

    static final String NOT_AVAILABLE = "Cloud Firestore is not available";

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    static <T> Task<T> notAvailable() {
        return Tasks.forException(new FirebaseFirestoreException(NOT_AVAILABLE));
    }
}
