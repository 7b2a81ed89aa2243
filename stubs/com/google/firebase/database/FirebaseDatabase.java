/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database). There is no
 * database service here: references can be built and push keys made, but each listener is
 * cancelled once with a DatabaseError, each write reports a DatabaseError to its
 * CompletionListener, and each Task fails. No snapshot is ever produced.
 */
package com.google.firebase.database;

public final class FirebaseDatabase {

    static final String NOT_AVAILABLE = "Firebase Realtime Database is not available";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
