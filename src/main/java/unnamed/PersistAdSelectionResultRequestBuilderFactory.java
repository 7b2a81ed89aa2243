/*
 * Returns a new, empty PersistAdSelectionResultRequest.Builder for saving an ad selection result
 * through ad services.
 */
package unnamed;

import android.adservices.adselection.PersistAdSelectionResultRequest;

public abstract class PersistAdSelectionResultRequestBuilderFactory {
    public static PersistAdSelectionResultRequest.Builder newPersistAdSelectionResultRequestBuilder() {
        return new PersistAdSelectionResultRequest.Builder();
    }
}
