/*
 * Returns a new, empty FrequencyCapFilters.Builder from Android ad services common types.
 */
package unnamed;

import android.adservices.common.FrequencyCapFilters;

public abstract class FrequencyCapFiltersBuilderFactory {
    public static FrequencyCapFilters.Builder newFrequencyCapFiltersBuilder() {
        return new FrequencyCapFilters.Builder();
    }
}
