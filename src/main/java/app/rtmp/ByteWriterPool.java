/*
 * Reuses ByteWriters under the pool's lock. acquire takes the first pooled writer whose array is
 * big enough and empties its slot, or else allocates a new one. release rewinds a writer and puts
 * it back, growing the array when every slot is full.
 */
package app.rtmp;

import java.util.Arrays;

public final class ByteWriterPool {
    public final int bufferSize;
    public volatile int poolSize;
    public ByteWriter[] pool;

    public ByteWriterPool(int bufferSize) {
        this.bufferSize = bufferSize;
        this.poolSize = 10;
        this.pool = new ByteWriter[this.poolSize];

        for (int i = 0; i < poolSize; ++i) {
            this.pool[i] = new ByteWriter(bufferSize);
        }

    }

    public final synchronized ByteWriter acquire(int requiredSize) {
        for (int i = 0; i < poolSize; ++i) {
            ByteWriter writer = this.pool[i];
            if (writer != null && writer.buffer.length >= requiredSize) {
                this.pool[i] = null;
                return writer;
            }
        }

        int size = this.bufferSize;
        // A new writer has the larger of bufferSize and requiredSize. With bufferSize 4096,
        // acquire(10000) allocates 10000 bytes.
        return new ByteWriter(requiredSize <= size ? size : requiredSize);
    }

    public final synchronized void release(ByteWriter stream) {
        stream.position = 0;

        for (int i = 0; i < poolSize; i++) {
            if (this.pool[i] == null) {
                this.pool[i] = stream;
                return;
            }
        }

        // With 10 slots all full, length is 11, so the array doubles to 20, the writer goes to
        // index 10 and poolSize becomes 11.
        int length = this.poolSize + 1;
        ByteWriter[] current = this.pool;
        if (length > current.length) {
            this.pool = Arrays.copyOf(current, current.length * 2);
        }

        this.pool[this.poolSize++] = stream;
    }

}
