package chunk;

import headers.MessageHeader;

import java.io.ByteArrayOutputStream;

/** State of one chunk stream id: the last header read (and the last sent), and a partly read packet. */
public class ChunkStream {
    public MessageHeader lastHeader;
    public MessageHeader lastSentHeader;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
}
