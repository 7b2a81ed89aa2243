/*
 * Holds an IPv6 address record body: read fills a 16-byte array from the stream, getBytes returns
 * that same array, and toString prints it as eight colon-separated hex groups.
 */
package com.valreVel.dns.record;

import java.io.DataInputStream;
import java.io.IOException;

public class AAAA implements Data {
	public byte[] address;
	
	@Override
	public byte[] getBytes() {
		return address;
	}
	
	@Override
	public void read(DataInputStream in, byte[] rawData, int dataLength)
	throws IOException {
		address = new byte[16]; // IPv6
		in.readFully(address);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// IPv6 - 2001:0DB8:0000:0000:0000:0000:1428:57ab
		for (int i = 0; i < address.length; i += 2) {
			if (i != 0) {
				sb.append(':');
			}

			int h1 = address[i] & 0xFF;
			int h2 = address[i + 1] & 0xFF;
			// Two bytes form one big-endian group, and toHexString drops leading zeros, so
			// 0x0D,0xB8 prints as "db8" and two zero bytes print as "0", with no run compression.
			int h = (h1 << 8) + h2;
			sb.append(Integer.toHexString(h));
		}
		
		return sb.toString();
	}
}
