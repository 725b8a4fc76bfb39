package app.rtmp.message;

import core.Packet;
import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Acknowledgement (0x03): bytes received so far. Also the body of Window Ack Size (0x05). */
public class AckPacket extends Packet {
    public int value;

    public AckPacket(MessageHeader header) {
        super(header);
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        value = in.readInt();
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeInt(value);
    }
}
