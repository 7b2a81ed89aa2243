package com.valreVel.dns;

import com.valreVel.dns.record.A;
import com.valreVel.dns.record.AAAA;
import com.valreVel.dns.record.CNAME;
import com.valreVel.dns.record.Data;
import com.valreVel.dns.record.NS;
import com.valreVel.dns.record.PTR;
import com.valreVel.dns.record.SRV;
import com.valreVel.dns.record.TXT;
import com.valreVel.dns.util.NameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Record
{

    public enum TYPE
    {
        A(1), NS(2), CNAME(5), PTR(12), TXT(16), AAAA(28), SRV(33), ANY(255);

        private final int value;

        TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Returns null for a type this package does not know.
         */
        public static TYPE fromValue(int value)
        {
            for (TYPE type : values())
                if (type.value == value)
                    return type;
            return null;
        }
    }

    public enum CLASS
    {
        IN(1), ANY(255);

        private final int value;

        CLASS(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * The top bit (mDNS cache-flush or unicast-response) is not part of the class.
         */
        public static CLASS fromValue(int value)
        {
            value &= 0x7fff;
            for (CLASS recordClass : values())
                if (recordClass.value == value)
                    return recordClass;
            return null;
        }
    }

    public String getName()
    {
        return name;
    }

    public TYPE getType()
    {
        return type;
    }

    public Data getData()
    {
        return data;
    }

    /**
     * Reads name, type, class, ttl and the payload. The payload is read whole first, so the stream
     * ends past the record whatever its data reads; a type without a Data class leaves data null.
     */
    public void readFrom(DataInputStream datainputstream, byte message[])
        throws IOException
    {
        name = NameUtil.readName(datainputstream, message);
        type = TYPE.fromValue(datainputstream.readUnsignedShort());
        recordClass = CLASS.fromValue(datainputstream.readUnsignedShort());
        ttl = datainputstream.readInt() & 0xffffffffL;
        int length = datainputstream.readUnsignedShort();
        byte payload[] = new byte[length];
        datainputstream.readFully(payload);
        data = newData(type);
        if (data != null)
            data.read(new DataInputStream(new ByteArrayInputStream(payload)), message, length);
    }

    private static Data newData(TYPE type)
    {
        if (type == null)
            return null;
        switch (type)
        {
        case A:
            return new A();
        case NS:
            return new NS();
        case CNAME:
            return new CNAME();
        case PTR:
            return new PTR();
        case TXT:
            return new TXT();
        case AAAA:
            return new AAAA();
        case SRV:
            return new SRV();
        default:
            return null;
        }
    }

    public String name;
    public TYPE type;
    public CLASS recordClass;
    public long ttl;
    public Data data;
}
