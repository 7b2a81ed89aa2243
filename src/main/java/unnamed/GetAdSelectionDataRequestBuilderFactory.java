/*
 * Returns a new, empty GetAdSelectionDataRequest.Builder for requesting ad selection data from ad
 * services.
 */
package unnamed;

import android.adservices.adselection.GetAdSelectionDataRequest;

public abstract class GetAdSelectionDataRequestBuilderFactory {
    public static GetAdSelectionDataRequest.Builder newGetAdSelectionDataRequestBuilder() {
        return new GetAdSelectionDataRequest.Builder();
    }
}
