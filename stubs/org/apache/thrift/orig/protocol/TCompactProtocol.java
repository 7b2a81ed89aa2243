// Stand-in for org.apache.thrift.orig.protocol.TCompactProtocol (repackaged libthrift 0.9.x),
// handed on to org.apache.thrift.protocol.TCompactProtocol.
package org.apache.thrift.orig.protocol;

import org.apache.thrift.orig.transport.TTransport;

public class TCompactProtocol extends TProtocol {

  public TCompactProtocol(TTransport transport) {
    super(new org.apache.thrift.protocol.TCompactProtocol(transport));
  }

  TCompactProtocol(org.apache.thrift.protocol.TProtocol real) {
    super(real);
  }
}
