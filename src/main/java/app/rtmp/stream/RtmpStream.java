/*
 * Media is forwarded to the listener list that server.subscribers keeps under this stream object
 * as the key, and that list is looked up again on every write. The first audio body is kept as the
 * sequence header. Metadata is rebuilt from the dimensions.
 */
package app.rtmp.stream;

import amf.AmfDataFrame;
import app.rtmp.RtmpConnection;
import app.rtmp.RtmpServer;
import app.stream.StreamTarget;
import chunk.MediaDataListener;
import session.StreamSession;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's own stream on its local RTMP server: what is written to it (FLV video and audio bodies) goes
 * to every player of streamName. hasFeature starts the server, close stops it.
 */
public class RtmpStream implements StreamSession, StreamTarget {
    public RtmpConnection connection;
    public RtmpServer server;
    public String streamName;
    private byte[] sequenceHeader;
    private AmfDataFrame metaData;

    @Override
    public boolean hasFeature(String url) {
        try {
            server.start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isRendered() {
        // Reports true once the server has at least one connection; a null list counts as none.
        return server.connections != null && !server.connections.isEmpty();
    }

    @Override
    public void setDimensions(int width, int height) {
        // Replaces any earlier metadata with a new frame that holds only width and height.
        metaData = new AmfDataFrame();
        metaData.putNumber(width, "width");
        metaData.putNumber(height, "height");
    }

    @Override
    public void setAppInfo(String user, String password) {
    }

    @Override
    public void writeData(int size, int timestamp, byte[] body) {
        // Each subscriber gets the video body in list order; with no subscribers the body is
        // dropped.
        for (MediaDataListener player : players()) player.onVideoData(size, timestamp, body);
    }

    @Override
    public void writeMetadata(int size, int timestamp, byte[] body) {
        // Only the first audio body is kept; later bodies are forwarded but leave sequenceHeader
        // unchanged unless setSequenceHeader is called.
        if (sequenceHeader == null) sequenceHeader = body;
        for (MediaDataListener player : players()) player.onAudioData(size, timestamp, body);
    }

    private ArrayList<MediaDataListener> players() {
        // The server object is the lock around subscribers. A stream with no entry gets a fresh
        // empty list, so callers can loop without a null check.
        synchronized (server) {
            Object list = server.subscribers.get(this);
            return list == null ? new ArrayList<>() : (ArrayList<MediaDataListener>) list;
        }
    }

    @Override
    public void close() {
        // Stops the whole server, not just this stream.
        server.stop();
    }

    @Override
    public String getStreamName() {
        return streamName;
    }

    @Override
    public boolean setStreamName(String streamName) {
        this.streamName = streamName;
        // Any name is accepted, so this always returns true.
        return true;
    }

    @Override
    public byte[] getSequenceHeader() {
        return sequenceHeader;
    }

    @Override
    public void setSequenceHeader(byte[] sequenceHeader) {
        this.sequenceHeader = sequenceHeader;
    }

    @Override
    public AmfDataFrame getMetaData() {
        return metaData;
    }

    @Override
    public void setMetaData(AmfDataFrame metaData) {
        this.metaData = metaData;
    }

    @Override
    public void onAckSizeChanged(int size, int seq) {
    }

    @Override
    public void onStatusEvent(String code, String description) {
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void onAudioData(int size, int timestamp, byte[] data) {
    }

    @Override
    public void onVideoData(int size, int timestamp, byte[] data) {
    }
}
