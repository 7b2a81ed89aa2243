/*
 * Plain holder of two byte arrays, an initialization vector and an encrypted connection, with
 * value-based equality and a readable text form. Byte comparison and formatting are delegated to
 * TBaseHelper from the whisperplay Thrift package.
 */
package com.amazon.storm.lightning.services.v2;

import com.amazon.whisperplay.thrift.TBaseHelper;

public class LEncryptedInputConnection {
  public byte[] initVector;
  public byte[] connection;

  /**
   * For each array, both null counts as equal and exactly one null as unequal. Otherwise the
   * arrays are equal only when TBaseHelper.compareTo returns 0, so contents are compared rather
   * than references.
   */
  public boolean deepEquals(LEncryptedInputConnection that) {
    if (that == null) return false;
    boolean this_present_initVector = this.initVector != null;
    boolean that_present_initVector = that.initVector != null;
    if (this_present_initVector || that_present_initVector) {
      if (!(this_present_initVector && that_present_initVector)) return false;
      if (com.amazon.whisperplay.thrift.TBaseHelper.compareTo(this.initVector, that.initVector) != 0) return false;
    }

    boolean this_present_connection = this.connection != null;
    boolean that_present_connection = that.connection != null;
    if (this_present_connection || that_present_connection) {
      if (!(this_present_connection && that_present_connection)) return false;
      if (com.amazon.whisperplay.thrift.TBaseHelper.compareTo(this.connection, that.connection) != 0) return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) return false;
    if (that instanceof LEncryptedInputConnection) return this.deepEquals((LEncryptedInputConnection) that);
    return false;
  }

  @Override
  public int hashCode() {
    // Constant hash; equal instances always agree, since every instance returns 0.
    return 0;
  }

  @Override
  public String toString() {
    // Null arrays print as "null", and set arrays are formatted by TBaseHelper, giving
    // "LEncryptedInputConnection(initVector:..., connection:...)".
    StringBuffer sb = new StringBuffer("LEncryptedInputConnection(");
    sb.append("initVector:");
    if (this.initVector == null) {
      sb.append("null");
    } else {
      com.amazon.whisperplay.thrift.TBaseHelper.toString(this.initVector, sb);
    }
    sb.append(", ");
    sb.append("connection:");
    if (this.connection == null) {
      sb.append("null");
    } else {
      com.amazon.whisperplay.thrift.TBaseHelper.toString(this.connection, sb);
    }
    sb.append(")");
    return sb.toString();
  }
}
