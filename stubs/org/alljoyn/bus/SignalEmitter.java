// Stand-in for org.alljoyn.bus.SignalEmitter (AllJoyn, not served): sends a bus object's signals
// into a session. Without a bus every signal fails.
package org.alljoyn.bus;

import java.lang.reflect.Proxy;

public class SignalEmitter {

  public enum GlobalBroadcast {
    Off
  }

  public SignalEmitter(BusObject source, String destination, int sessionId, GlobalBroadcast globalBroadcast) {
  }

  public <T> T getInterface(Class<T> intf) {
    return intf.cast(Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf },
        (proxy, method, args) -> {
          throw new IllegalStateException("no AllJoyn bus: signal " + method.getName());
        }));
  }
}
