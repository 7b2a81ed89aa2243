/*
 * Reads a record body that is one domain name, using NameUtil.readName so that compression
 * pointers into rawData resolve. getBytes returns null because no byte form is kept, and toString
 * prints the name in quotes.
 */
package com.valreVel.dns.record;

import com.valreVel.dns.util.NameUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class CNAME implements Data {
	public String name;
	
	public String getName() {
		return name;
	}
	
	@Override
	public byte[] getBytes() {
		return null;
	}
	
	@Override
	public void read(DataInputStream in, byte[] rawData, int dataLength)
	throws IOException {
		name = NameUtil.readName(in, rawData);		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("to \"");
		sb.append(name);
		sb.append('"');
		return sb.toString();
	}
}
