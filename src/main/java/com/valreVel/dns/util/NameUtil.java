/*
 * Decodes and encodes DNS domain names. readName takes labels from the stream until it reaches a
 * zero byte and converts each label with IDN.toUnicode. When it meets a compression pointer it
 * stops reading the stream and hands off to readNameAt, which follows labels and pointers inside
 * the raw message array. readNameAt adds each pointer target to a set shared across its recursion,
 * so a repeated target throws, and it checks offsets and label lengths against the array.
 * encodeName goes the other way and writes length-prefixed ASCII labels ending in a zero byte.
 */
package com.valreVel.dns.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.IDN;
import java.util.HashSet;

public class NameUtil {
    public static String readNameAt(byte[] raw, int pos, HashSet<Integer> offsets) {
        if (pos < 0 || pos >= raw.length) {
            throw new IllegalStateException("Name offset out of bounds.");
        }
        int length = raw[pos++] & 0xff;
        if ((length & 0xc0) == 0xc0) {
            if (pos >= raw.length) {
                throw new IllegalStateException("Name offset out of bounds.");
            }
            // The offset is the low 6 bits of the first byte followed by the whole second byte, so
            // 0xC0,0x0C gives offset 12.
            pos = ((length & 0x3f) << 8) + (raw[pos++] & 0xff);
            if (offsets.contains(pos)) {
                throw new IllegalStateException("Cyclic offsets detected.");
            }

            offsets.add(pos);
            return readNameAt(raw, pos, offsets);
        }
        
        if (length == 0) return "";        
        if (length > raw.length - pos) {
            throw new IllegalStateException("Name label out of bounds.");
        }
        String name = new String(raw, pos, length);
        pos += length;
        String rest = readNameAt(raw, pos, offsets);
        // Labels are joined as the recursion unwinds, and the empty string from the terminating
        // zero length adds no trailing dot.
        if (rest.length() > 0) return (name + "." + rest);
        return name;
    }
    
    public static String readName(DataInputStream in, byte[] raw) throws IOException {
        // if top two bits are set (& against 0xc000), then seek offset 
        int length = in.readUnsignedByte();
        if ((length & 0xc0) == 0xc0) {
            // A pointer uses two stream bytes and then ends the name, so the stream resumes right
            // after the pointer, not after the target.
            int offset = ((length & 0x3f) << 8) + in.readUnsignedByte();

            // sanity check to make sure offsets aren't cyclic
            HashSet<Integer> offsets = new HashSet<Integer>(); 
            offsets.add(offset);
            return readNameAt(raw, offset, offsets);
        }

        if (length == 0) return "";        
        byte[] name = new byte[length];
        in.readFully(name);
        String host = IDN.toUnicode(new String(name));
        String rest = readName(in, raw);
        if (rest.length() > 0) return (host + "." + rest);
        return host;
    }
    
    public static byte[] encodeName(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        DataOutputStream out = new DataOutputStream(bytes);
        // Splits on the ASCII dot and on the ideographic, full-width and half-width dot variants.
        String[] components = name.split("[.\u3002\uff0e\uff61]");
        for (String cmp : components) {
            byte[] cmpBytes = IDN.toASCII(cmp).getBytes();
            out.writeByte(cmpBytes.length);
            out.write(cmpBytes);
        }
        out.writeByte(0);
        out.flush();
        return bytes.toByteArray();
    }    
}
