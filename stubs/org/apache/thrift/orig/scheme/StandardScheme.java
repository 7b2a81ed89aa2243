// Stand-in for org.apache.thrift.orig.scheme.StandardScheme (repackaged libthrift 0.9.x): field
// headers and a stop marker on the wire.
package org.apache.thrift.orig.scheme;

import org.apache.thrift.orig.TBase;

public abstract class StandardScheme<T extends TBase> implements IScheme<T> {
}
