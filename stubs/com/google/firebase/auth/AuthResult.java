/*
 * Stand-in for the unserved Firebase Authentication SDK (firebase-auth): the result of a sign-in.
 * Sign-in always fails here, so none is ever produced.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
