// Stand-in for org.apache.thrift.orig.TException, the Thrift runtime (libthrift 0.9.x) that the
// Amazon Lightning generated classes use under a repackaged name. The real work is done by
// libthrift (org.apache.thrift); its exceptions are rethrown as these.
package org.apache.thrift.orig;

public class TException extends Exception {

  public TException(String message) {
    super(message);
  }

  public TException(Throwable cause) {
    super(cause);
  }
}
