/*
 * Creates a CredentialOption.Builder from a credential type, its request data and candidate query
 * data bundles.
 */
package unnamed;

import android.credentials.CredentialOption;
import android.os.Bundle;

public abstract class CredentialOptionBuilderFactory {
    public static CredentialOption.Builder newCredentialOptionBuilder(String type, Bundle requestData, Bundle candidateQueryData) {
        return new CredentialOption.Builder(type, requestData, candidateQueryData);
    }
}
