/*
 * Returns a new, empty DeletionRequest.Builder for Android ad services measurement data.
 */
package unnamed;

import android.adservices.measurement.DeletionRequest;

public abstract class DeletionRequestBuilderFactory {
    public static DeletionRequest.Builder newDeletionRequestBuilder() {
        return new DeletionRequest.Builder();
    }
}
