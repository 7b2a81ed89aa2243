/*
 * Contract for record bodies, where read fills fields from the stream and rawData is the message
 * that name pointers index into.
 */
package com.valreVel.dns.record;

import java.io.DataInputStream;
import java.io.IOException;

public interface Data {
	public byte[] getBytes();
	public void read(DataInputStream in, byte[] rawData, int dataLength) throws IOException;
}
