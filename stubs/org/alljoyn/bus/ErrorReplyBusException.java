// Stand-in for org.alljoyn.bus.ErrorReplyBusException (AllJoyn, not served): a remote method
// answered with an error reply. With no bus, nothing ever answers, so it is never thrown here.
package org.alljoyn.bus;

public class ErrorReplyBusException extends Exception {
}
