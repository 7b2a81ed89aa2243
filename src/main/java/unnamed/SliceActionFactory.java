package unnamed;

import android.app.slice.Slice;
import android.service.credentials.Action;

public abstract class SliceActionFactory {
    /**
     * Wraps the given slice in a new credential Action.
     */
    public static Action newAction(Slice slice) {
        return new Action(slice);
    }
}
