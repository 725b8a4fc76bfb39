/*
 * Accepts RTMP peers, starting one RtmpConnection thread per socket, and keeps the stream table.
 * subscribers maps each publishing session to the list of sessions that receive its media. Names
 * match ignoring case. Every method that touches the map holds the server lock, which
 * RtmpConnection's exit cleanup also takes. Lists are replaced rather than edited after they are
 * stored, so a publisher thread can walk one without the lock.
 */
package app.rtmp;

import chunk.ChunkStreamTable;
import app.compat.delegate.CompatDelegate;
import session.StreamSession;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public final class RtmpServer extends SocketAcceptor {
    public HashMap subscribers = new HashMap();

    @Override
    public final void acceptSocket(Socket socket) throws IOException {
        System.out.println("accept");
        RtmpConnection conn = new RtmpConnection();
        conn.playing = false;
        conn.metadataSent = false;
        conn.sentSequenceHeader = true;
        conn.sequenceHeader = null;
        conn.server = this;
        conn.socket = socket;
        conn.input = socket.getInputStream();
        conn.output = socket.getOutputStream();
        ChunkStreamTable chunkStreams = conn.chunkStreams = new ChunkStreamTable();
        conn.chunkReader = new CompatDelegate(28, chunkStreams);
        conn.streamName = socket.getInetAddress().getCanonicalHostName();
        conn.start();
    }

    /**
     * Returns the first key, in HashMap order, whose name equals streamName ignoring case, or null
     * if none does.
     */
    public final synchronized StreamSession findPublisher(String streamName) {
        HashMap map = this.subscribers;
        if (map != null) {
            for (Object key : map.keySet()) {
                if (!(key instanceof StreamSession)) {
                    continue;
                }
                StreamSession session = (StreamSession) key;
                if (!session.getStreamName().equalsIgnoreCase(streamName)) {
                    continue;
                }
                return session;
            }
        }

        return null;
    }

    /**
     * Does nothing for a null publisher, as with play on an unknown name. The publisher's header
     * and metadata are copied at join time, and later changes on the publisher do not reach this
     * subscriber.
     */
    public final synchronized void addSubscriber(StreamSession publisher, StreamSession subscriber) {
        if (publisher == null) {
            return;
        }
        HashMap map = this.subscribers;
        Object list;
        if (map.containsKey(publisher)) {
            // a new list, so a publisher thread walking the old one is not disturbed
            list = new ArrayList<>((ArrayList) map.get(publisher));
        } else {
            list = new ArrayList<>();
        }

        ((ArrayList) list).add(subscriber);
        subscriber.setSequenceHeader(publisher.getSequenceHeader());
        subscriber.setMetaData(publisher.getMetaData());
        map.put(publisher, list);
    }

    /**
     * Whichever session held the name, this one included, loses its entry and its subscribers. The
     * publisher then gets a fresh list, filled from subscribers.
     */
    public final synchronized void bindSubscribers(StreamSession publisher, StreamSession[] subscribers) {
        if (publisher == null) {
            return;
        }
        StreamSession previous = this.findPublisher(publisher.getStreamName());
        HashMap map = this.subscribers;
        if (previous != null) {
            map.remove(previous);
        }

        map.put(publisher, new ArrayList<>());
        for (StreamSession sub : subscribers) {
            this.addSubscriber(publisher, sub);
        }
    }
}
