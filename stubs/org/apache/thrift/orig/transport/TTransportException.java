// Stand-in for org.apache.thrift.orig.transport.TTransportException (repackaged libthrift 0.9.x).
package org.apache.thrift.orig.transport;

import org.apache.thrift.orig.TException;

public class TTransportException extends TException {

  public TTransportException(Throwable cause) {
    super(cause);
  }
}
