/*
 * Wraps the given Slice in a new CreateEntry for a credential provider response.
 */
package unnamed;

import android.app.slice.Slice;
import android.service.credentials.CreateEntry;

public abstract class CreateEntryFactory {
    public static CreateEntry newCreateEntry(Slice slice) {
        return new CreateEntry(slice);
    }
}
