/*
 * RTMP message type ids with a lookup from the wire byte.
 */
package packets;

import java.io.IOException;

/** CompatDelegate.readPacket and RtmpConnection.run switch on the ordinal, so the order is fixed. */
public enum MessageType {
    SET_CHUNK_SIZE(1), ABORT(2), ACKNOWLEDGEMENT(3), USER_CONTROL_MESSAGE(4), WINDOW_ACKNOWLEDGEMENT_SIZE(5),
    SET_PEER_BANDWIDTH(6), AUDIO(8), VIDEO(9), DATA_AMF3(0x0F), SHARED_OBJECT_AMF3(0x10), COMMAND_AMF3(0x11),
    DATA_AMF0(0x12), COMMAND_AMF0(0x14), SHARED_OBJECT_AMF0(0x13), AGGREGATE_MESSAGE(0x16);

    public final int value;

    MessageType(int value) {
        this.value = value;
    }

    public static MessageType fromValue(byte value) throws IOException {
        for (MessageType type : values()) {
            // Linear search; every id here is below 0x80, so the signed byte compares equal to it,
            // and an unknown id throws an IOException.
            if (type.value == value) return type;
        }
        throw new IOException("Unknown RTMP message type: " + value);
    }
}
