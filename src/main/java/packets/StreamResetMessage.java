/*
 * Reads and writes the abort message body, which is only the id of the chunk stream whose partly
 * read packet is dropped, as one four-byte big-endian int.
 */
package packets;

import core.Packet;
import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Abort (0x02): drop the partly read packet of a chunk stream. */
public class StreamResetMessage extends Packet {
    public int chunkStreamId;

    public StreamResetMessage(MessageHeader header) {
        super(header);
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        chunkStreamId = in.readInt();
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeInt(chunkStreamId);
    }
}
