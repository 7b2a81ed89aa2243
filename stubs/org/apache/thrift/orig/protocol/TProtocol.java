// Stand-in for org.apache.thrift.orig.protocol.TProtocol (repackaged libthrift 0.9.x). Each call is
// handed on to a real org.apache.thrift.protocol.TProtocol, so the bytes on the wire are those of
// libthrift; its exceptions come back as the org.apache.thrift.orig ones.
package org.apache.thrift.orig.protocol;

import java.nio.ByteBuffer;

import org.apache.thrift.orig.TException;
import org.apache.thrift.orig.scheme.IScheme;
import org.apache.thrift.orig.scheme.StandardScheme;
import org.apache.thrift.orig.transport.TTransportException;

public abstract class TProtocol {

  final org.apache.thrift.protocol.TProtocol real;

  TProtocol(org.apache.thrift.protocol.TProtocol real) {
    this.real = real;
  }

  static TException wrap(org.apache.thrift.TException e) {
    if (e instanceof org.apache.thrift.transport.TTransportException) return new TTransportException(e);
    if (e instanceof org.apache.thrift.protocol.TProtocolException) return new TProtocolException(e);
    return new TException(e);
  }

  public Class<? extends IScheme> getScheme() {
    return StandardScheme.class;
  }

  public void writeStructBegin(TStruct struct) throws TException {
    try { real.writeStructBegin(new org.apache.thrift.protocol.TStruct(struct.name)); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeStructEnd() throws TException {
    try { real.writeStructEnd(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeFieldBegin(TField field) throws TException {
    try { real.writeFieldBegin(new org.apache.thrift.protocol.TField(field.name, field.type, field.id)); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeFieldEnd() throws TException {
    try { real.writeFieldEnd(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeFieldStop() throws TException {
    try { real.writeFieldStop(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeListBegin(TList list) throws TException {
    try { real.writeListBegin(new org.apache.thrift.protocol.TList(list.elemType, list.size)); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeListEnd() throws TException {
    try { real.writeListEnd(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeBool(boolean b) throws TException {
    try { real.writeBool(b); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeI32(int i32) throws TException {
    try { real.writeI32(i32); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeI64(long i64) throws TException {
    try { real.writeI64(i64); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeDouble(double dub) throws TException {
    try { real.writeDouble(dub); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeString(String str) throws TException {
    try { real.writeString(str); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void writeBinary(ByteBuffer buf) throws TException {
    try { real.writeBinary(buf); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public TStruct readStructBegin() throws TException {
    try { return new TStruct(real.readStructBegin().name); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void readStructEnd() throws TException {
    try { real.readStructEnd(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public TField readFieldBegin() throws TException {
    try {
      org.apache.thrift.protocol.TField f = real.readFieldBegin();
      return new TField(f.name, f.type, f.id);
    } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void readFieldEnd() throws TException {
    try { real.readFieldEnd(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public TList readListBegin() throws TException {
    try {
      org.apache.thrift.protocol.TList l = real.readListBegin();
      return new TList(l.elemType, l.size);
    } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public void readListEnd() throws TException {
    try { real.readListEnd(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public boolean readBool() throws TException {
    try { return real.readBool(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public int readI32() throws TException {
    try { return real.readI32(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public long readI64() throws TException {
    try { return real.readI64(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public double readDouble() throws TException {
    try { return real.readDouble(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public String readString() throws TException {
    try { return real.readString(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }

  public ByteBuffer readBinary() throws TException {
    try { return real.readBinary(); } catch (org.apache.thrift.TException e) { throw wrap(e); }
  }
}
