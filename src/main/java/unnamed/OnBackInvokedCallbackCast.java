/*
 * Casts any object to OnBackInvokedCallback, throwing ClassCastException if it is another type.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public abstract class OnBackInvokedCallbackCast {
    public static OnBackInvokedCallback asOnBackInvokedCallback(Object object) {
        return (OnBackInvokedCallback) object;
    }
}
