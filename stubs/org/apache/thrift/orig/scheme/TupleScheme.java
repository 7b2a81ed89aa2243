// Stand-in for org.apache.thrift.orig.scheme.TupleScheme (repackaged libthrift 0.9.x): fields in
// order behind a bit set, used with TTupleProtocol.
package org.apache.thrift.orig.scheme;

import org.apache.thrift.orig.TBase;

public abstract class TupleScheme<T extends TBase> implements IScheme<T> {
}
