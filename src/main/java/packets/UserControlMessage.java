/*
 * Parses and builds user control messages. The body is a two-byte event type, looked up in
 * UserControlEvent by its value, then four bytes of event data, plus a four-byte buffer length
 * only for SET_BUFFER_LENGTH.
 */
package packets;

import chunk.ChunkStream;
import core.Packet;
import headers.MessageHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** User control (0x04): event type and its data (a stream id, or a timestamp for pings). */
public class UserControlMessage extends Packet {
    public UserControlEvent eventType;
    public int eventData;
    public int bufferLength;

    public UserControlMessage(MessageHeader header) {
        super(header);
    }

    public UserControlMessage(UserControlEvent eventType, ChunkStream chunkStream) {
        super(new MessageHeader(2, MessageType.USER_CONTROL_MESSAGE));
        this.eventType = eventType;
    }

    public void setEventData(int eventData) {
        this.eventData = eventData;
    }

    @Override
    protected void readBody(DataInputStream in, int length) throws IOException {
        int type = in.readUnsignedShort();
        // A type with no matching value leaves eventType unchanged, which is null on a freshly
        // read message.
        for (UserControlEvent event : UserControlEvent.values()) {
            if (event.value == type) eventType = event;
        }
        // Fields are read only as far as the body reaches: 6 bytes holds the type plus event data,
        // and 10 adds the buffer length, as in a SET_BUFFER_LENGTH body.
        if (length >= 6) eventData = in.readInt();
        if (length >= 10) bufferLength = in.readInt();
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(eventType.value);
        out.writeInt(eventData);
        if (eventType == UserControlEvent.SET_BUFFER_LENGTH) out.writeInt(bufferLength);
    }
}
