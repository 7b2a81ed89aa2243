// Stand-in for com.amazon.whisperplay.thrift.TFieldMetadata (Amazon WhisperPlay SDK, not served):
// marks a generated struct's field with its Thrift id and, for primitive fields, its isset bit.
package com.amazon.whisperplay.thrift;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TFieldMetadata {
  short id();

  int isSetIndex() default -1;
}
