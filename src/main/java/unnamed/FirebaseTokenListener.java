package unnamed;

import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the FirebaseMessaging passed in; a new token needs no action here.
 */
public final class FirebaseTokenListener implements FirebaseInstanceIdInternal.NewTokenListener {

	public final FirebaseMessaging firebaseMessaging;

	public FirebaseTokenListener(final FirebaseMessaging firebaseMessaging) {
		this.firebaseMessaging = firebaseMessaging;
	}

	@Override
	public void onNewToken(String token) {
	}

}
