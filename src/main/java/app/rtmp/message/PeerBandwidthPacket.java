/*
 * Reads and writes the inherited four-byte window size, then one limit-type byte.
 */
package app.rtmp.message;

import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Set Peer Bandwidth (0x06): window size and limit type. */
public class PeerBandwidthPacket extends AckPacket {
    public int limitType;

    public PeerBandwidthPacket(MessageHeader header) {
        super(header);
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        super.readBody(in, length);
        // The window size comes first in the body, so the super call must run before this read,
        // which yields 0..255.
        limitType = in.readUnsignedByte();
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        super.writeBody(out);
        // write(int) sends only the low eight bits of limitType.
        out.write(limitType);
    }
}
