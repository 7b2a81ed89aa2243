// Stand-in for org.apache.thrift.orig.scheme.IScheme (repackaged libthrift 0.9.x): how a generated
// struct is read and written. read also lets IOException through, as the generated classes of
// this project declare it.
package org.apache.thrift.orig.scheme;

import java.io.IOException;

import org.apache.thrift.orig.TBase;
import org.apache.thrift.orig.TException;
import org.apache.thrift.orig.protocol.TProtocol;

public interface IScheme<T extends TBase> {

  void read(TProtocol iproto, T struct) throws IOException, TException;

  void write(TProtocol oproto, T struct) throws TException;
}
