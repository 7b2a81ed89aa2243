package unnamed;

import com.google.firebase.FirebaseAppLifecycleListener;
import com.google.firebase.FirebaseOptions;

/**
 * Does nothing when the FirebaseApp is deleted.
 */
public final class FirebaseAppLifecycleHook implements FirebaseAppLifecycleListener {

	@Override
	public void onDeleted(String firebaseAppName, FirebaseOptions options) {
	}
}
