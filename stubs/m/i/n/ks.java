/*
 * Stand-in for the unserved vendor class m.i.n.ks, the base class of cloudPlayer.App. Only its
 * public ks(int) constructor is called; it adds nothing to the older version's application class
 * (ValreVelApplication, itself an android.app.Application), whose state the older screens read.
 */
package m.i.n;

import com.valreVel.androidPlayer.ValreVelApplication;

public class ks extends ValreVelApplication {

    public ks(int unused) {
        super();
    }
}
