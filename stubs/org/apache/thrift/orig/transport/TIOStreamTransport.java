// Stand-in for org.apache.thrift.orig.transport.TIOStreamTransport (repackaged libthrift 0.9.x),
// handed on to org.apache.thrift.transport.TIOStreamTransport.
package org.apache.thrift.orig.transport;

import java.io.InputStream;
import java.io.OutputStream;

public class TIOStreamTransport extends TTransport {

  private final org.apache.thrift.transport.TIOStreamTransport real;

  public TIOStreamTransport(InputStream is) {
    real = new org.apache.thrift.transport.TIOStreamTransport(is);
  }

  public TIOStreamTransport(OutputStream os) {
    real = new org.apache.thrift.transport.TIOStreamTransport(os);
  }

  @Override
  public boolean isOpen() {
    return real.isOpen();
  }

  @Override
  public void open() throws org.apache.thrift.transport.TTransportException {
    real.open();
  }

  @Override
  public void close() {
    real.close();
  }

  @Override
  public int read(byte[] buf, int off, int len) throws org.apache.thrift.transport.TTransportException {
    return real.read(buf, off, len);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws org.apache.thrift.transport.TTransportException {
    real.write(buf, off, len);
  }

  @Override
  public void flush() throws org.apache.thrift.transport.TTransportException {
    real.flush();
  }
}
