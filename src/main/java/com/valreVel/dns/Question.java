/*
 * Holds one DNS question entry: a name, a record type and a record class. readFrom parses the
 * entry from a stream of a received message. toBytes writes it back out as the encoded name
 * followed by type and class.
 */
package com.valreVel.dns;

import com.valreVel.dns.util.NameUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Question
{

    /**
     * The class defaults to IN, so a caller only has to set name and type before toBytes.
     */
    public Question()
    {
        recordClass = Record.CLASS.IN;
    }

    public String getName()
    {
        return name;
    }

    public Record.TYPE getType()
    {
        return type;
    }

    /**
     * The name reader gets the whole message array as well as the stream. Type and class are each
     * read as unsigned 16-bit values and mapped through fromValue.
     */
    public void readFrom(DataInputStream datainputstream, byte message[])
        throws IOException
    {
        name = NameUtil.readName(datainputstream, message);
        type = Record.TYPE.fromValue(datainputstream.readUnsignedShort());
        recordClass = Record.CLASS.fromValue(datainputstream.readUnsignedShort());
    }

    public void setRecordClass(Record.CLASS recordClass)
    {
        this.recordClass = recordClass;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(Record.TYPE type)
    {
        this.type = type;
    }

    public byte[] toBytes()
        throws IOException
    {
        // 512 is only the buffer's starting capacity, not a limit on size.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(512);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.write(NameUtil.encodeName(name));
        // writeShort keeps the low 16 bits of each value, matching the two-byte fields readFrom
        // reads.
        dataoutputstream.writeShort(type.getValue());
        dataoutputstream.writeShort(recordClass.getValue());
        dataoutputstream.flush();
        return bytearrayoutputstream.toByteArray();
    }

    public String name;
    public Record.TYPE type;
    public Record.CLASS recordClass;
}
