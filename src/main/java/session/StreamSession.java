package session;

import amf.AmfDataFrame;
import chunk.MediaDataListener;

/** One RTMP stream end (publisher or player) as the server's stream table keeps it. */
public interface StreamSession extends MediaDataListener {
    String getStreamName();

    boolean setStreamName(String streamName);

    byte[] getSequenceHeader();

    void setSequenceHeader(byte[] sequenceHeader);

    AmfDataFrame getMetaData();

    void setMetaData(AmfDataFrame metaData);

    void close();

    void onAckSizeChanged(int size, int seq);

    void onStatusEvent(String code, String description);

    boolean isRecording();
}
