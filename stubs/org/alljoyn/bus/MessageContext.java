// Stand-in for org.alljoyn.bus.MessageContext (AllJoyn, not served): where the message being
// handled came from.
package org.alljoyn.bus;

public class MessageContext {
  public int sessionId;
}
