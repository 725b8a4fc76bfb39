/*
 * One FLV tag: a payload, tag type, frame type and timestamp.
 */
package app.rtmp;

public final class FlvTag {
    public ByteWriter payload;
    public int frameType;
    public int tagType;
    public int timestamp;

    public final boolean isVideo() {
        return this.tagType == 9;
    }
}
