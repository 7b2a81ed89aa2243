/*
 * Returns a new, empty BeginCreateCredentialResponse.Builder for a credential provider service to
 * fill and build.
 */
package unnamed;

import android.service.credentials.BeginCreateCredentialResponse;

public abstract class BeginCreateCredentialResponseBuilderFactory {
    public static BeginCreateCredentialResponse.Builder newBeginCreateCredentialResponseBuilder() {
        return new BeginCreateCredentialResponse.Builder();
    }
}
