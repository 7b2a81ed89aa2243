/*
 * Casts any object to OutcomeReceiver, throwing ClassCastException if it is another type.
 */
package unnamed;

import android.os.OutcomeReceiver;

public abstract class OutcomeReceiverCast {
    public static OutcomeReceiver asOutcomeReceiver(Object object) {
        return (OutcomeReceiver) object;
    }
}
