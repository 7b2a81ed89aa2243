package unnamed;

import android.window.SurfaceSyncGroup;

public abstract class SurfaceSyncGroupFactory {
    /**
     * Creates a sync group labelled with the given name.
     */
    public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }
}
