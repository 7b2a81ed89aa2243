/*
 * Delivers a throwable to the receiver's onError callback through the raw OutcomeReceiver type.
 */
package unnamed;

import android.os.OutcomeReceiver;

public abstract class OutcomeReceiverErrorSender {
    public static void sendError(OutcomeReceiver receiver, Throwable throwable) {
        receiver.onError(throwable);
    }
}
