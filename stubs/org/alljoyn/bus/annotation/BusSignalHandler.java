// Stand-in for org.alljoyn.bus.annotation.BusSignalHandler (AllJoyn, not served): a method that
// receives the named signal of the named bus interface.
package org.alljoyn.bus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BusSignalHandler {
  String iface();

  String signal();
}
