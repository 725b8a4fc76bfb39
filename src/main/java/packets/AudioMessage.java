/*
 * Audio message whose no-argument form builds an AUDIO header on chunk stream 4.
 */
package packets;

import headers.MessageHeader;

public class AudioMessage extends RawDataMessage {
    public AudioMessage(MessageHeader header) {
        super(header);
    }

    public AudioMessage() {
        super(new MessageHeader(4, MessageType.AUDIO));
    }
}
