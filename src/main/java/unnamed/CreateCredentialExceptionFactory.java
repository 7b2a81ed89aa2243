/*
 * Creates a CreateCredentialException from an error type and message, passed unchanged to its
 * constructor.
 */
package unnamed;

import android.credentials.CreateCredentialException;

public abstract class CreateCredentialExceptionFactory {
    public static CreateCredentialException newCreateCredentialException(String type, String message) {
        return new CreateCredentialException(type, message);
    }
}
