/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): a collection path.
 * add() fails, since there is no Firestore service here.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        return FirebaseFirestore.notAvailable();
    }
}
