/*
 * Creates a ClearCredentialStateException from an error type and message, passed unchanged to its
 * constructor.
 */
package unnamed;

import android.credentials.ClearCredentialStateException;

public abstract class ClearCredentialStateExceptionFactory {
    public static ClearCredentialStateException newClearCredentialStateException(String type, String message) {
        return new ClearCredentialStateException(type, message);
    }
}
