/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): the placeholder
 * value that asks the server to write its own time.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
