// Stand-in for org.apache.thrift.orig.protocol.TTupleProtocol (repackaged libthrift 0.9.x),
// handed on to org.apache.thrift.protocol.TTupleProtocol. Structs written through it use their
// TupleScheme.
package org.apache.thrift.orig.protocol;

import java.util.BitSet;

import org.apache.thrift.orig.TException;
import org.apache.thrift.orig.scheme.IScheme;
import org.apache.thrift.orig.scheme.TupleScheme;
import org.apache.thrift.orig.transport.TTransport;

public final class TTupleProtocol extends TCompactProtocol {

  public TTupleProtocol(TTransport transport) {
    super(new org.apache.thrift.protocol.TTupleProtocol(transport));
  }

  @Override
  public Class<? extends IScheme> getScheme() {
    return TupleScheme.class;
  }

  public void writeBitSet(BitSet bs, int vectorWidth) throws TException {
    try { ((org.apache.thrift.protocol.TTupleProtocol) real).writeBitSet(bs, vectorWidth); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public BitSet readBitSet(int i) throws TException {
    try { return ((org.apache.thrift.protocol.TTupleProtocol) real).readBitSet(i); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }
}
