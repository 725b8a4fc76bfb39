/*
 * A fixed-size byte array with a write cursor; writing past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package app.rtmp;

public final class ByteWriter {
    public final byte[] buffer;
    public int position;

    public ByteWriter(int size) {
        this.buffer = new byte[size];
        this.position = 0;
    }

    public final void writeByte(byte value) {
        int index = this.position++;
        this.buffer[index] = value;
    }

    /**
     * The position moves only forward, to index + 1. With position 5, a write at 2 leaves it at 5,
     * and a write at 7 moves it to 8.
     */
    public final void writeByteAt(byte value, int index) {
        int end = index + 1;
        this.buffer[index] = value;
        int current = this.position;
        this.position = end <= current ? current : end;
    }
}
