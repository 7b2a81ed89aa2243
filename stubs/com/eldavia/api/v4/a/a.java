package com.eldavia.api.v4.a;

/**
 * Stands in for the Eldavia Java client's build settings (the client is not served). a() tells
 * whether the client runs with its release settings, which pick the application's main API key;
 * the system property "eldavia.alt.key" set to true picks the other key.
 */
public final class a {
    private a() {
    }

    public static boolean a() {
        return !Boolean.getBoolean("eldavia.alt.key");
    }
}
