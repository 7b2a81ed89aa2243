package com.valreVel.dns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A DNS message: the 12-byte header, then the questions and the answer, authority and additional
 * records. toByteArray writes a query (flags 0, questions only).
 */
public class DNSMessage
{

    public DNSMessage()
    {
    }

    public void setId(int id)
    {
        this.id = id & 0xffff;
    }

    public Question[] getQuestions()
    {
        return questions;
    }

    public void setQuestions(Question questions[])
    {
        this.questions = questions;
    }

    public Record[] getAnswerResourceRecords()
    {
        return answers;
    }

    public Record[] getAdditionalResourceRecords()
    {
        return additionalResourceRecords;
    }

    public byte[] toByteArray()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(512);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeShort(id);
        dataoutputstream.writeShort(flags);
        dataoutputstream.writeShort(questions.length);
        dataoutputstream.writeShort(0);
        dataoutputstream.writeShort(0);
        dataoutputstream.writeShort(0);
        for (Question question : questions)
            dataoutputstream.write(question.toBytes());
        dataoutputstream.flush();
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Reads the header and the sections it counts; bytes after the last record are ignored, so a
     * reused receive buffer can be passed whole.
     */
    public static DNSMessage parse(byte data[])
        throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
        DNSMessage message = new DNSMessage();
        message.id = datainputstream.readUnsignedShort();
        message.flags = datainputstream.readUnsignedShort();
        int questionCount = datainputstream.readUnsignedShort();
        int answerCount = datainputstream.readUnsignedShort();
        int nameserverCount = datainputstream.readUnsignedShort();
        int additionalCount = datainputstream.readUnsignedShort();
        message.questions = new Question[questionCount];
        for (int i = 0; i < questionCount; i++)
        {
            message.questions[i] = new Question();
            message.questions[i].readFrom(datainputstream, data);
        }
        message.answers = readRecords(datainputstream, data, answerCount);
        message.nameserverRecords = readRecords(datainputstream, data, nameserverCount);
        message.additionalResourceRecords = readRecords(datainputstream, data, additionalCount);
        return message;
    }

    private static Record[] readRecords(DataInputStream datainputstream, byte data[], int count)
        throws IOException
    {
        Record records[] = new Record[count];
        for (int i = 0; i < count; i++)
        {
            records[i] = new Record();
            records[i].readFrom(datainputstream, data);
        }
        return records;
    }

    public int id;
    public int flags;
    public Question questions[] = new Question[0];
    public Record answers[] = new Record[0];
    public Record nameserverRecords[] = new Record[0];
    public Record additionalResourceRecords[] = new Record[0];
}
