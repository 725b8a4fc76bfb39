/*
 * Uses AckPacket's single four-byte value as its whole body and adds nothing.
 */
package app.rtmp.message;

import headers.MessageHeader;

public class WindowAckPacket extends AckPacket {
    public WindowAckPacket(MessageHeader header) {
        super(header);
    }
}
