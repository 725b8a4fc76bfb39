/*
 * Pairs a ByteBuffer with a size; FlvMuxer's constructor creates six.
 */
package app.rtmp;

import java.nio.ByteBuffer;

public final class BufferSlot {
    public ByteBuffer buffer;
    public int size;
}
