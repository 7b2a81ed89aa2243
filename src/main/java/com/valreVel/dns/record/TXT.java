/*
 * Parses a TXT record body into its raw bytes plus an insertion-ordered map. read copies exactly
 * dataLength bytes, then walks them as length-prefixed strings and splits each at its first '='
 * into a key decoded by parseString and a byte-array value. A zero length, a string running past
 * the end, or a key that cannot be decoded empties the map and stops the walk. Any other exception
 * is logged, and the entries added before it stay in the map.
 */
package com.valreVel.dns.record;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXT implements Data {
	public static final byte[] EMPTY_VALUE = new byte[0];
	
	public byte[] raw;
	public Map<String, byte[]> map;
	
	public Map<String, byte[]> getMap() {
		return map;
	}
	
	/**
	 * Lead bytes below 0x80 pass through unchanged, 0xC0 to 0xDF take one continuation byte, and
	 * 0xE0 to 0xEF take two; a failed bounds check returns null. For example, 0xC3,0xA9 gives
	 * (0x03 << 6) | 0x29 = 0xE9.
	 */
	public final String parseString(byte[] data, int start, int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = start, end = start + length; i < end; ) {
			int c = data[i++] & 0xff;
			switch (c >> 4) {
			case 0: case 1: case 2: case 3:
			case 4: case 5: case 6: case 7:
				break; // ASCII
			case 12: case 13:
				if (i >= length) return null;
				c = ((c & 0x1f) << 6) | (data[i++] & 0x3f);
				break;
			case 14:
				if (i + 2 >= length) return null;
				c = ((c & 0x0f) << 12) | ((data[i++] & 0x3f) << 6) |
						(data[i++] & 0x3f);
				break;
			default:
				if (i + 1 >= length) return null;
				c = ((c & 0x3f) << 4) | (data[i++] & 0xf);
			}
			sb.append((char)c);
		}
		return sb.toString();
	}
	
	@Override
	public byte[] getBytes() {
		return raw;
	}
	
	@Override
	public void read(DataInputStream in, byte[] rawData, int dataLength) throws IOException {
		raw = new byte[dataLength];
		in.readFully(raw);
		
		map = new LinkedHashMap<String, byte[]>();
		try {
			for (int pos = 0; pos < raw.length; ) {
				int length = raw[pos++] & 0xff;
				if (length == 0) {
					map.clear();
					break;
				}
				int start = pos;
				int end = pos + length;
				if (end > raw.length) {
					map.clear();
					break;
				}
				pos = end;
				
				// find '=' or end of string
				int keyLength = 0;
				while (keyLength < length && raw[start + keyLength] != '=') {
					keyLength++;
				}
				
				// parse string for key
				String key = parseString(raw, start, keyLength);
				if (key == null) {
					map.clear();
					break;
				}
				
				// if found '=', set value
				if (keyLength != length) {
					// valueStart is relative to start, so for "a=b" (length 3, keyLength 1) the
					// value is the single byte after '='.
					int valueStart = keyLength + 1;
					byte[] value = new byte[length - valueStart];
					System.arraycopy(raw, start + valueStart, value, 0, value.length);
					map.put(key, value);
				} else {
					// A string with no '=' maps its whole text to the shared zero-length
					// EMPTY_VALUE array.
					map.put(key, EMPTY_VALUE);
				}
			}
		} catch (Exception e) {
			Log.e("TXT", "txt parsing error", e);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		for (String key : map.keySet()) {
			sb.append(key);
			sb.append(":'");
			byte[] value = map.get(key);
			sb.append(new String(value));
			sb.append("', ");
		}
		sb.append(" }");
		
		return sb.toString();
	}
}
