// Stand-in for org.apache.thrift.orig.TBase (repackaged libthrift 0.9.x): a generated struct that
// reads and writes itself through a protocol. read also lets IOException through, as the
// generated classes of this project declare it.
package org.apache.thrift.orig;

import java.io.IOException;
import java.io.Serializable;

import org.apache.thrift.orig.protocol.TProtocol;

public interface TBase<T extends TBase<?, ?>, F extends TFieldIdEnum> extends Comparable<T>, Serializable {

  void read(TProtocol iprot) throws IOException, TException;

  void write(TProtocol oprot) throws TException;
}
