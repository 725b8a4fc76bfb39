package app.stream;

/**
 * Where FLV audio/video bodies go: an RTMP publish (StreamTargetImpl) or the local server's own stream
 * (RtmpStream). writeData carries video, writeMetadata audio, each as (size, timestamp ms, body);
 * hasFeature(url) opens the target and says whether it is ready.
 */
public interface StreamTarget {
    boolean isRendered();

    void setDimensions(int width, int height);

    void setAppInfo(String user, String password);

    void writeData(int size, int timestamp, byte[] body);

    void writeMetadata(int size, int timestamp, byte[] body);

    void close();

    boolean hasFeature(String url);
}
