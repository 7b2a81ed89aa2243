/*
 * Creates a ClearCredentialStateRequest directly from the given data bundle, with no other
 * configuration.
 */
package unnamed;

import android.credentials.ClearCredentialStateRequest;
import android.os.Bundle;

public abstract class ClearCredentialStateRequestFactory {
    public static ClearCredentialStateRequest newClearCredentialStateRequest(Bundle data) {
        return new ClearCredentialStateRequest(data);
    }
}
