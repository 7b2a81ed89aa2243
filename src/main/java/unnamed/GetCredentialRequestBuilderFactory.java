/*
 * Returns a GetCredentialRequest.Builder seeded with the given data bundle, ready for credential
 * options.
 */
package unnamed;

import android.credentials.GetCredentialRequest;
import android.os.Bundle;

public abstract class GetCredentialRequestBuilderFactory {
    public static GetCredentialRequest.Builder newGetCredentialRequestBuilder(Bundle data) {
        return new GetCredentialRequest.Builder(data);
    }
}
