// Stand-in for org.apache.thrift.orig.transport.TTransport (repackaged libthrift 0.9.x). It is a
// real org.apache.thrift.transport.TTransport, so the libthrift protocols can run over it.
package org.apache.thrift.orig.transport;

public abstract class TTransport extends org.apache.thrift.transport.TTransport {
}
