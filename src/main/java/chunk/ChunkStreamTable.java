package chunk;

import java.util.HashMap;
import java.util.Map;

/** Per-connection chunk state: chunk streams by id, chunk size read and written, commands sent by transaction id. */
public class ChunkStreamTable {
    private final HashMap<Integer, ChunkStream> chunkStreams = new HashMap<>();
    public int chunkSize = 128;
    public int txChunkSize = 128;
    public final Map<Integer, String> invokedMethods = new HashMap<>();

    public synchronized ChunkStream getChunkStream(int chunkStreamId) {
        ChunkStream stream = chunkStreams.get(chunkStreamId);
        if (stream == null) {
            stream = new ChunkStream();
            chunkStreams.put(chunkStreamId, stream);
        }
        return stream;
    }
}
