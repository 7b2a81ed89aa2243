/*
 * Stand-in for the unserved Firebase Authentication SDK (firebase-auth): makes the credential for
 * a Google ID token. Sign-in is not rebuilt, so the tokens are not kept.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
