// Stand-in for org.alljoyn.bus.Status (AllJoyn, not served): the result of a bus call.
package org.alljoyn.bus;

public enum Status {
  OK,
  BUS_NOT_CONNECTED
}
