/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): the listener for
 * the value at a location, implemented by the project.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
