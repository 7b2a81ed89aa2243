// Stand-in for org.apache.thrift.orig.protocol.TProtocolException (repackaged libthrift 0.9.x).
package org.apache.thrift.orig.protocol;

import org.apache.thrift.orig.TException;

public class TProtocolException extends TException {

  public TProtocolException(String message) {
    super(message);
  }

  public TProtocolException(Throwable cause) {
    super(cause);
  }
}
