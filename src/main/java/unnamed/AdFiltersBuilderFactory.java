/*
 * Gives static access to a new, empty AdFilters.Builder from Android ad services.
 */
package unnamed;

import android.adservices.common.AdFilters;

public abstract class AdFiltersBuilderFactory {
    public static AdFilters.Builder newAdFiltersBuilder() {
        return new AdFilters.Builder();
    }
}
