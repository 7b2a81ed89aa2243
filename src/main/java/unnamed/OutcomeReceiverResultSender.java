/*
 * Delivers a result object to the receiver's onResult callback through the raw OutcomeReceiver
 * type.
 */
package unnamed;

import android.os.OutcomeReceiver;

public abstract class OutcomeReceiverResultSender {
    public static void sendResult(OutcomeReceiver receiver, Object result) {
        receiver.onResult(result);
    }
}
