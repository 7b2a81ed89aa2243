package unnamed;

import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the FirebaseMessaging passed in and declares no methods beyond the interface defaults.
 */
public final class FirebaseTokenListener implements FirebaseInstanceIdInternal.NewTokenListener {

	public final FirebaseMessaging firebaseMessaging;

	public FirebaseTokenListener(final FirebaseMessaging firebaseMessaging) {
		this.firebaseMessaging = firebaseMessaging;
	}

}
