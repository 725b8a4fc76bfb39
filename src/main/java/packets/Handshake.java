/*
 * Client-side RTMP handshake steps: read S0, S1 and S2 from the server and write C1.
 */
package packets;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/** Plain RTMP handshake (version 3, no digest): 1536-byte time/zero/random blocks, each echoed by the peer. */
public class Handshake {
    public static final int SIZE = 1536;
    public byte[] s1Data;

    public static void readS0(InputStream in) throws IOException {
        // The version byte is read but not checked; only end of stream fails.
        int version = in.read();
        if (version < 0) throw new IOException("EOF in handshake");
    }

    public void readS1(InputStream in) throws IOException {
        byte[] data = new byte[SIZE];
        new DataInputStream(in).readFully(data);
        // S1 is kept for the caller.
        s1Data = data;
    }

    public static void writeC1(OutputStream out) throws IOException {
        byte[] data = new byte[SIZE];
        new Random().nextBytes(data);
        // Seconds since the epoch go big-endian into bytes 0 to 3, and bytes 4 to 7 are the zero
        // field.
        int time = (int) (System.currentTimeMillis() / 1000);
        data[0] = (byte) (time >>> 24);
        data[1] = (byte) (time >>> 16);
        data[2] = (byte) (time >>> 8);
        data[3] = (byte) time;
        data[4] = data[5] = data[6] = data[7] = 0;
        out.write(data);
    }

    public static void readS2(InputStream in) throws IOException {
        // S2 is read in full and discarded.
        new DataInputStream(in).readFully(new byte[SIZE]);
    }
}
