/*
 * Creates a GetCredentialException from an error type and message, unchanged.
 */
package unnamed;

import android.credentials.GetCredentialException;

public abstract class GetCredentialExceptionFactory {
    public static GetCredentialException newGetCredentialException(String type, String message) {
        return new GetCredentialException(type, message);
    }
}
