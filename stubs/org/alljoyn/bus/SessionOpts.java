// Stand-in for org.alljoyn.bus.SessionOpts (AllJoyn, not served): the options of a session to
// join; the defaults are used.
package org.alljoyn.bus;

public class SessionOpts {
}
