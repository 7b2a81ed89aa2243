// Stand-in for org.alljoyn.bus.annotation.BusProperty (AllJoyn, not served): a bus property getter
// and its type signature.
package org.alljoyn.bus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BusProperty {
  String signature() default "";
}
