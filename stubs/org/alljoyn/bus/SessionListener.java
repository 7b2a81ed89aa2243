// Stand-in for org.alljoyn.bus.SessionListener (AllJoyn, not served): told when a joined session
// ends.
package org.alljoyn.bus;

public class SessionListener {

  public void sessionLost(int sessionId) {
  }
}
