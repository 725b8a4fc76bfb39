/*
 * Reads fixed-width integers from a stream, high byte first, and throws EOFException when the
 * stream ends early; n keeps reading until the whole array is filled, and w formats one byte as
 * two hex digits.
 */
package androidx.lifecycle;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Big-endian reads for the RTMP chunk reader. */
public final class v0_2 {
    private v0_2() {
    }

    public static int t(InputStream in) throws IOException {
        // Four bytes: s supplies the top three and one more byte fills the low position, so a
        // first byte of 0x80 or above gives a negative int.
        return s(in) << 8 | readByte(in);
    }

    public static int s(InputStream in) throws IOException {
        // Operands are evaluated left to right, so bytes 01 02 03 give 0x010203, or 66051.
        return readByte(in) << 16 | readByte(in) << 8 | readByte(in);
    }

    public static void n(InputStream in, byte[] bytes) throws IOException {
        for (int pos = 0; pos < bytes.length; ) {
            int read = in.read(bytes, pos, bytes.length - pos);
            if (read < 0) throw new EOFException("Unexpected EOF after " + pos + " of " + bytes.length + " bytes");
            pos += read;
        }
    }

    public static String w(byte b) {
        return String.format("0x%02x", b & 0xff);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }
}
