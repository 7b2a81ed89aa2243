// Stand-in for org.alljoyn.bus.annotation.BusSignal (AllJoyn, not served): a bus signal and its
// argument type signature.
package org.alljoyn.bus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BusSignal {
  String signature() default "";
}
