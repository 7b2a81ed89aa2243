/*
 * Stand-in for the unserved vendor class m.i.n.ks, the base class of cloudPlayer.App. Only its
 * public ks(int) constructor is called; it adds nothing to android.app.Application.
 */
package m.i.n;

import android.app.Application;

public class ks extends Application {

    public ks(int unused) {
        super();
    }
}
