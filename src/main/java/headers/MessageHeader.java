/*
 * Holds the fields of an RTMP chunk header and writes them. writeTo emits the one-byte basic
 * header, the 11-byte message header for fmt 0, and a 4-byte extended timestamp when the timestamp
 * does not fit in 24 bits. Packet.writeTo calls it with fmt 0 for the first chunk and fmt 3 for
 * the rest.
 */
package headers;

import app.rtmp.message.ChunkType;
import packets.MessageType;

import java.io.IOException;
import java.io.OutputStream;

/** Chunk and message header of an RTMP packet. */
public class MessageHeader {
    public ChunkType chunkType;
    public int chunkStreamId;
    public int timestampDelta;
    public int absoluteTimestamp;
    public int extendedTimestamp;
    public int packetLength;
    public MessageType messageType;
    public int messageStreamId;

    public MessageHeader() {
    }

    public MessageHeader(int chunkStreamId, MessageType messageType) {
        this.chunkStreamId = chunkStreamId;
        this.messageType = messageType;
    }

    /** Writes the basic header and, for fmt 0, the full message header (message stream id little-endian). */
    public void writeTo(OutputStream out, int fmt) throws IOException {
        // fmt sits in the top two bits and chunkStreamId in the low six, so ids up to 63 fit this
        // one-byte form.
        out.write(fmt << 6 | chunkStreamId);
        // Values from 0xFFFFFF up, and negatives, which read as large unsigned values, need the
        // extended field; the 24-bit field then carries 0xFFFFFF as a marker.
        boolean extended = absoluteTimestamp >= 0xFFFFFF || absoluteTimestamp < 0;
        if (fmt == 0) {
            writeInt(out, extended ? 0xFFFFFF : absoluteTimestamp, 3);
            writeInt(out, packetLength, 3);
            out.write(messageType.value);
            out.write(messageStreamId);
            out.write(messageStreamId >>> 8);
            out.write(messageStreamId >>> 16);
            out.write(messageStreamId >>> 24);
        }
        // Also written after fmt 3 headers when extended.
        if (extended) writeInt(out, absoluteTimestamp, 4);
    }

    private static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        // Big-endian, one byte per write: 0x012345 in 3 bytes writes 0x01, 0x23, 0x45.
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) out.write(value >>> shift);
    }

    @Override
    public String toString() {
        return messageType + " csid=" + chunkStreamId + " msid=" + messageStreamId + " ts=" + absoluteTimestamp + " len=" + packetLength;
    }
}
