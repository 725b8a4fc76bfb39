/*
 * Carries an audio or video message body as an uninterpreted byte array. readBody allocates
 * exactly the declared body length and fills it, and writeBody sends the first size bytes back
 * out.
 */
package packets;

import core.Packet;
import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Audio or video message: the FLV tag body as raw bytes. */
public abstract class RawDataMessage extends Packet {
    public byte[] data;
    public int size;

    protected RawDataMessage(MessageHeader header) {
        super(header);
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        data = new byte[length];
        in.readFully(data);
        size = length;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        // size may be below data.length to send only a prefix. It must not exceed it, or write
        // throws IndexOutOfBoundsException.
        out.write(data, 0, size);
    }
}
