/*
 * Base of RTMP messages: subclasses parse and serialise the body, and this class frames it.
 * readBody pulls exactly header.packetLength bytes from the stream and hands subclasses an
 * in-memory copy, so a subclass that reads until available() is zero stops at the message end.
 * writeTo serialises the body first, because its size goes into the header, then splits it into
 * chunks.
 */
package core;

import chunk.ChunkStream;
import headers.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An RTMP message: a header and a body, read from exactly packetLength bytes, written as chunks. */
public abstract class Packet {
    public MessageHeader header;

    protected Packet(MessageHeader header) {
        this.header = header;
    }

    protected abstract void readBody(DataInputStream in, int length) throws IOException;

    protected abstract void writeBody(DataOutputStream out) throws IOException;

    public void readBody(InputStream in) throws IOException {
        byte[] body = new byte[header.packetLength];
        new DataInputStream(in).readFully(body);
        readBody(new DataInputStream(new java.io.ByteArrayInputStream(body)), body.length);
    }

    /** A fmt 0 chunk, then fmt 3 continuation chunks of at most chunkSize bytes each. */
    public void writeTo(OutputStream out, int chunkSize, ChunkStream chunkStream) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(new DataOutputStream(body));
        byte[] data = body.toByteArray();
        header.packetLength = data.length;
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(data.length + 32);
        header.writeTo(chunks, 0);
        // With chunkSize 128 and a 300-byte body this writes a fmt 0 header and 128 bytes, fmt 3
        // and 128, then fmt 3 and 44; the pos == 0 test and the break yield one header for an
        // empty body.
        for (int pos = 0; pos < data.length || pos == 0; pos += chunkSize) {
            if (pos > 0) header.writeTo(chunks, 3);
            chunks.write(data, pos, Math.min(chunkSize, data.length - pos));
            if (data.length == 0) break;
        }
        // The whole chunked message leaves in a single write.
        out.write(chunks.toByteArray());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + header + "]";
    }
}
