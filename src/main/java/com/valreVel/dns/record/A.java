package com.valreVel.dns.record;

import java.io.DataInputStream;
import java.io.IOException;

public class A implements Data {
	public byte[] address;
	
	@Override
	public byte[] getBytes() {
		return address;
	}
	
	@Override
	public void read(DataInputStream in, byte[] rawData, int dataLength)
	throws IOException {
		address = new byte[4]; // IPv4
		in.readFully(address);
	}
	
	@Override
	public String toString() {
		// IPv4 - 192.168.0.1
		return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "."
				+ (address[3] & 0xff);
	}
}
