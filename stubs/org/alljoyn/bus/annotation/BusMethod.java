// Stand-in for org.alljoyn.bus.annotation.BusMethod (AllJoyn, not served): a bus method and its
// argument and reply type signatures.
package org.alljoyn.bus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BusMethod {
  String signature() default "";

  String replySignature() default "";
}
