// Stand-in for media3's RTMP data source (media3-datasource-rtmp, not served by the registries here). DefaultDataSource
// loads it by name for rtmp:// URIs. It plays a stream over plain RTMP (handshake, connect, createStream, play) and
// hands the audio, video and script messages on as an FLV byte stream, which media3's FLV extractor reads.
package androidx.media3.datasource.rtmp;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class RtmpDataSource extends BaseDataSource {
    /**
     * This factory has no setTransferListener, so the sources it creates get no transfer listener
     * from it; media3's RtmpDataSource.Factory does have setTransferListener and adds that
     * listener to each source it creates.
     */
    public static final class Factory implements DataSource.Factory {
        @Override
        public RtmpDataSource createDataSource() {
            return new RtmpDataSource();
        }
    }

    private static final int HANDSHAKE_SIZE = 1536;
    private Uri uri;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int inChunkSize = 128;
    private final Map<Integer, int[]> headers = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private byte[] pending = new byte[0];
    private int pendingPos;
    private final ArrayDeque<byte[]> held = new ArrayDeque<>(); // tags read before the FLV header could name the media
    private boolean headerSent;
    private int mediaFlags;
    private int firstMediaTimestamp;
    private boolean opened;

    public RtmpDataSource() {
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        int slash = path.indexOf('/');
        if (uri.getHost() == null || slash <= 0) throw new IOException("rtmp url needs an app and a stream: " + uri);
        String app = path.substring(0, slash);
        String stream = path.substring(slash + 1);
        socket = new Socket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935);
        socket.setSoTimeout(10_000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        handshake();
        String tcUrl = "rtmp://" + uri.getAuthority() + "/" + app;
        sendCommand(3, 0, amfString("connect"), amfNumber(1), amfObject("app", app, "tcUrl", tcUrl));
        sendCommand(3, 0, amfString("createStream"), amfNumber(2), new byte[]{5});
        int streamId = awaitCreateStreamResult();
        sendCommand(8, streamId, amfString("play"), amfNumber(0), new byte[]{5}, amfString(stream));
        // user control SetBufferLength (3 s) for the stream, as players send after play: a server may wait for it
        out.write(new byte[]{2, 0, 0, 0, 0, 0, 10, 4, 0, 0, 0, 0, 0, 3, (byte) (streamId >> 24), (byte) (streamId >> 16),
                (byte) (streamId >> 8), (byte) streamId, 0, 0, 0x0b, (byte) 0xb8});
        out.flush();
        pending = new byte[0];
        pendingPos = 0;
        held.clear();
        headerSent = false;
        mediaFlags = 0;
        opened = true;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        while (pendingPos >= pending.length) {
            if (headerSent && !held.isEmpty()) {
                pending = held.poll();
                pendingPos = 0;
                continue;
            }
            int[] header = new int[4];
            byte[] body = readMessage(header);
            int type = header[1];
            if (type == 8 || type == 9 || type == 18) pending = flvTag(type, header[0], body);
            else if (type == 20 && new String(body, StandardCharsets.ISO_8859_1).contains("onStatus")
                    && new String(body, StandardCharsets.ISO_8859_1).contains("NetStream.Play.Stop")) return C.RESULT_END_OF_INPUT;
            else continue;
            pendingPos = 0;
            if (!headerSent) {
                // The FLV header's flags (4 audio, 1 video) name the kinds of media that come in the stream's first
                // second, or both once both have come, so media3's extractor waits for no track the stream lacks.
                // (A player that joins late gets audio first: the server holds video back until audio's header.)
                if (type != 18) {
                    if (mediaFlags == 0) firstMediaTimestamp = header[0];
                    mediaFlags |= type == 8 ? 4 : 1;
                }
                held.add(pending);
                headerSent = mediaFlags == 5 || mediaFlags != 0 && header[0] - firstMediaTimestamp >= 1000;
                pending = headerSent ? new byte[]{'F', 'L', 'V', 1, (byte) mediaFlags, 0, 0, 0, 9, 0, 0, 0, 0} : new byte[0];
            }
        }
        int n = Math.min(length, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buffer, offset, n);
        pendingPos += n;
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // In this stub, close leaves uri set, so getUri still returns the last opened URI
        // afterwards. media3's RtmpDataSource clears uri in close, so getUri then gives null.
        if (socket != null) socket.close();
        socket = null;
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1 + HANDSHAKE_SIZE];
        c1[0] = 3;
        out.write(c1);
        out.flush();
        byte[] s0s1 = new byte[1 + HANDSHAKE_SIZE];
        in.readFully(s0s1);
        out.write(s0s1, 1, HANDSHAKE_SIZE);
        out.flush();
        in.readFully(new byte[HANDSHAKE_SIZE]);
    }

    private int awaitCreateStreamResult() throws IOException {
        for (int i = 0; i < 50; i++) {
            int[] header = new int[4];
            byte[] body = readMessage(header);
            if (header[1] == 20 && body.length > 21 && body[0] == 2
                    && new String(body, 3, 7, StandardCharsets.ISO_8859_1).equals("_result")) {
                // "_result", transaction 2.0, null, stream id
                if (body[10] == 0 && readDouble(body, 11) == 2.0 && body[19] == 5 && body[20] == 0) {
                    return (int) readDouble(body, 21);
                }
            }
            if (header[1] == 20 && new String(body, StandardCharsets.ISO_8859_1).contains("_error")) {
                throw new IOException("rtmp server refused the command");
            }
        }
        throw new IOException("rtmp createStream got no result");
    }

    /** Reads chunks until one message is complete; header = {timestamp, type, streamId, csid}. */
    private byte[] readMessage(int[] result) throws IOException {
        while (true) {
            int b = in.readUnsignedByte();
            int fmt = b >> 6;
            int csid = b & 0x3f;
            if (csid == 0) csid = 64 + in.readUnsignedByte();
            else if (csid == 1) csid = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            int[] h = headers.get(csid);
            if (h == null) h = new int[4]; // timestamp, length, type, stream id
            if (fmt <= 2) {
                int ts = readInt(3);
                if (fmt <= 1) {
                    h[1] = readInt(3);
                    h[2] = in.readUnsignedByte();
                }
                if (fmt == 0) h[3] = Integer.reverseBytes(in.readInt());
                if (ts == 0xffffff) ts = in.readInt();
                h[0] = fmt == 0 ? ts : h[0] + ts;
            }
            headers.put(csid, h);
            ByteArrayOutputStream buf = partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
            byte[] chunk = new byte[Math.min(inChunkSize, h[1] - buf.size())];
            in.readFully(chunk);
            buf.write(chunk);
            if (buf.size() < h[1]) continue;
            partial.remove(csid);
            byte[] body = buf.toByteArray();
            if (h[2] == 1) {
                inChunkSize = ((body[0] & 0x7f) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
                continue;
            }
            result[0] = h[0];
            result[1] = h[2];
            result[2] = h[3];
            result[3] = csid;
            return body;
        }
    }

    private static byte[] flvTag(int type, int timestamp, byte[] body) {
        byte[] tag = new byte[11 + body.length + 4];
        tag[0] = (byte) type;
        tag[1] = (byte) (body.length >> 16);
        tag[2] = (byte) (body.length >> 8);
        tag[3] = (byte) body.length;
        tag[4] = (byte) (timestamp >> 16);
        tag[5] = (byte) (timestamp >> 8);
        tag[6] = (byte) timestamp;
        tag[7] = (byte) (timestamp >> 24);
        System.arraycopy(body, 0, tag, 11, body.length);
        int size = 11 + body.length;
        tag[tag.length - 4] = (byte) (size >> 24);
        tag[tag.length - 3] = (byte) (size >> 16);
        tag[tag.length - 2] = (byte) (size >> 8);
        tag[tag.length - 1] = (byte) size;
        return tag;
    }

    private void sendCommand(int csid, int streamId, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p);
        byte[] data = body.toByteArray();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(csid);
        msg.write(new byte[]{0, 0, 0, (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length, 20,
                (byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24)});
        for (int pos = 0; pos < data.length; pos += 128) {
            if (pos > 0) msg.write(0xc0 | csid);
            msg.write(data, pos, Math.min(128, data.length - pos));
        }
        out.write(msg.toByteArray());
        out.flush();
    }

    private int readInt(int bytes) throws IOException {
        int v = 0;
        for (int i = 0; i < bytes; i++) v = (v << 8) | in.readUnsignedByte();
        return v;
    }

    private static double readDouble(byte[] b, int off) {
        long bits = 0;
        for (int i = 0; i < 8; i++) bits = (bits << 8) | (b[off + i] & 0xff);
        return Double.longBitsToDouble(bits);
    }

    private static byte[] amfString(String s) {
        byte[] chars = s.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[3 + chars.length];
        out[0] = 2;
        out[1] = (byte) (chars.length >> 8);
        out[2] = (byte) chars.length;
        System.arraycopy(chars, 0, out, 3, chars.length);
        return out;
    }

    private static byte[] amfNumber(double d) {
        long bits = Double.doubleToLongBits(d);
        byte[] out = new byte[9];
        for (int i = 0; i < 8; i++) out[1 + i] = (byte) (bits >> (56 - 8 * i));
        return out;
    }

    private static byte[] amfObject(String... keyValues) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        for (int i = 0; i < keyValues.length; i += 2) {
            byte[] key = keyValues[i].getBytes(StandardCharsets.UTF_8);
            out.write(key.length >> 8);
            out.write(key.length);
            out.write(key);
            out.write(amfString(keyValues[i + 1]));
        }
        out.write(new byte[]{0, 0, 9});
        return out.toByteArray();
    }
}
