/*
 * Parses a service record body: three unsigned 16-bit fields in wire order (priority, weight,
 * port), then a target name resolved against rawData. dataLength is not used, and getBytes returns
 * null.
 */
package com.valreVel.dns.record;

import com.valreVel.dns.util.NameUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class SRV implements Data {
	public int priority;
	public int weight;
	public int port;
	public String target;
	
	public int getPort() {
		return port;
	}
	
	@Override
	public byte[] getBytes() {
		return null;
	}
	
	@Override
	public void read(DataInputStream in, byte[] rawData, int dataLength) throws IOException {
		priority = in.readUnsignedShort();
		weight = in.readUnsignedShort();
		port = in.readUnsignedShort();
		target = NameUtil.readName(in, rawData);		
	}
	
	@Override
	public String toString() {
		return "SRV " + target + ":" + port + " p:" + priority + " w:" + weight;
	}
}
