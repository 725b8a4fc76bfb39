/*
 * Video message body; the no-argument form builds its own header for sending, and the other takes
 * one already read.
 */
package packets;

import headers.MessageHeader;

public class VideoMessage extends RawDataMessage {
    public VideoMessage(MessageHeader header) {
        super(header);
    }

    public VideoMessage() {
        super(new MessageHeader(6, MessageType.VIDEO));
    }
}
