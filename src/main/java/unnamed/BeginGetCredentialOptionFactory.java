/*
 * Builds a BeginGetCredentialOption by passing the id, type and candidate query bundle straight to
 * its constructor, unchanged.
 */
package unnamed;

import android.os.Bundle;
import android.service.credentials.BeginGetCredentialOption;

public abstract class BeginGetCredentialOptionFactory {
    public static BeginGetCredentialOption newBeginGetCredentialOption(String id, String type, Bundle candidateQueryData) {
        return new BeginGetCredentialOption(id, type, candidateQueryData);
    }
}
