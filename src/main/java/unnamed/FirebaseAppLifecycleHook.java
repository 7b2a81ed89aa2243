package unnamed;

import com.google.firebase.FirebaseAppLifecycleListener;

/**
 * Declares no members, so every listener method uses its interface default.
 */
public final class FirebaseAppLifecycleHook implements FirebaseAppLifecycleListener {
}
