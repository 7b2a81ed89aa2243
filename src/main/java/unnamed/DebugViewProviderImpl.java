package unnamed;

import androidx.media3.common.DebugViewProvider;

/**
 * Declares no members, so every interface method uses its default.
 */
public final class DebugViewProviderImpl implements DebugViewProvider {
}
