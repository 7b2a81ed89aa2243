// Stand-in for org.alljoyn.bus.ProxyBusObject (AllJoyn, not served): a remote bus object seen
// through its interfaces. Without a bus every method call on them fails.
package org.alljoyn.bus;

import java.lang.reflect.Proxy;

public class ProxyBusObject {
  private final String objPath;

  ProxyBusObject(String objPath) {
    this.objPath = objPath;
  }

  public <T> T getInterface(Class<T> intf) {
    return intf.cast(Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf },
        (proxy, method, args) -> {
          throw new IllegalStateException("no AllJoyn bus: " + objPath + " " + method.getName());
        }));
  }
}
