/*
 * Stand-in for the legacy support library's android.support.v4.app.Fragment, which the served
 * Facebook SDK 3.x names in overloads beside its Activity ones (Session.OpenRequest,
 * Session.NewPermissionsRequest). The older ShareActivity passes itself, an Activity; the type is
 * here so that those overloads resolve. The support library itself would put a second copy of
 * AndroidX classes on the class path.
 */
package android.support.v4.app;

public class Fragment {
}
