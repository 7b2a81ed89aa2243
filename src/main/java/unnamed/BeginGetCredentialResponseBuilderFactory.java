/*
 * Returns a new, empty BeginGetCredentialResponse.Builder for a credential provider service to
 * fill and build.
 */
package unnamed;

import android.service.credentials.BeginGetCredentialResponse;

public abstract class BeginGetCredentialResponseBuilderFactory {
    public static BeginGetCredentialResponse.Builder newBeginGetCredentialResponseBuilder() {
        return new BeginGetCredentialResponse.Builder();
    }
}
