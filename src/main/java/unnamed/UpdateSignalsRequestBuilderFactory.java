/*
 * Returns an UpdateSignalsRequest.Builder seeded with the URI the signals update is fetched from.
 */
package unnamed;

import android.adservices.signals.UpdateSignalsRequest;
import android.net.Uri;

public abstract class UpdateSignalsRequestBuilderFactory {
    public static UpdateSignalsRequest.Builder newUpdateSignalsRequestBuilder(Uri updateUri) {
        return new UpdateSignalsRequest.Builder(updateUri);
    }
}
