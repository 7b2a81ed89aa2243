/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): the exception form
 * of a DatabaseError.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
