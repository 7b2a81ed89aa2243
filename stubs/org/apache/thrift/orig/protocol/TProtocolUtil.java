// Stand-in for org.apache.thrift.orig.protocol.TProtocolUtil (repackaged libthrift 0.9.x): skip
// is handed on to org.apache.thrift.protocol.TProtocolUtil.
package org.apache.thrift.orig.protocol;

import org.apache.thrift.orig.TException;

public class TProtocolUtil {

  public static void skip(TProtocol prot, byte type) throws TException {
    try { org.apache.thrift.protocol.TProtocolUtil.skip(prot.real, type); } catch (org.apache.thrift.TException e) { throw TProtocol.wrap(e); }
  }
}
