/*
 * Stand-in for the unserved Firebase Authentication SDK (firebase-auth): a credential handed to
 * FirebaseAuth.signInWithCredential, which fails here, so the credential holds nothing.
 */
package com.google.firebase.auth;

public class AuthCredential {

    AuthCredential() {
    }
}
