/*
 * Called with one audio or video message body, its size and timestamp.
 */
package chunk;

public interface MediaDataListener {
    void onAudioData(int size, int timestamp, byte[] data);

    void onVideoData(int size, int timestamp, byte[] data);
}
