/*
 * Returns a fresh, unconfigured AdSelectionFromOutcomesConfig.Builder, leaving every field for the
 * caller to set before build.
 */
package unnamed;

import android.adservices.adselection.AdSelectionFromOutcomesConfig;

public abstract class AdSelectionFromOutcomesConfigBuilderFactory {
    public static AdSelectionFromOutcomesConfig.Builder newAdSelectionFromOutcomesConfigBuilder() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }
}
