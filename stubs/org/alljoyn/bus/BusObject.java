// Stand-in for org.alljoyn.bus.BusObject (AllJoyn, not served): an object that can be registered
// on the bus.
package org.alljoyn.bus;

public interface BusObject {
}
