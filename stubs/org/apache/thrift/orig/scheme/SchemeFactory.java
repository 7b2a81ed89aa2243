// Stand-in for org.apache.thrift.orig.scheme.SchemeFactory (repackaged libthrift 0.9.x).
package org.apache.thrift.orig.scheme;

public interface SchemeFactory {

  <S extends IScheme> S getScheme();
}
