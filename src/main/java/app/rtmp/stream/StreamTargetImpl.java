/*
 * hasFeature opens the socket and output stream and runs the publish exchange on the caller's
 * thread. After that, a daemon reader thread keeps consuming server messages while writes come
 * from media threads. The volatile publishing flag gates both the writes and the reader.
 * chunkStreams is shared by send and the reader. Only the first failure, or close, clears the flag
 * and notifies the listener.
 */
package app.rtmp.stream;

import app.compat.delegate.CompatDelegate;

import amf.AmfDataFrame;
import amf.AmfInteger;
import amf.AmfNumber;
import amf.AmfObject;
import amf.AmfString;
import amf.AmfValue;
import android.util.Log;
import app.rtmp.BitrateMonitor;
import app.rtmp.RtmpListener;
import chunk.ChunkStreamTable;
import core.Packet;
import packets.AudioMessage;
import packets.CommandMessage;
import packets.DataMessage;
import packets.Handshake;
import packets.RawDataMessage;
import packets.VideoMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * RTMP publisher: hasFeature(url) connects to rtmp://host[:port]/app/stream (handshake, connect,
 * releaseStream, FCPublish, createStream, publish, onMetaData) and returns true once the server answers
 * NetStream.Publish.Start; then writeData/writeMetadata send FLV video/audio bodies on the stream.
 */
public class StreamTargetImpl {
    private static final String TAG = "StreamTargetImpl";
    /**
     * x and y are sent as width and height in onMetaData, so they must be set before hasFeature.
     */
    public int x;
    public int y;
    public String appId;
    public String appData;
    private final RtmpListener listener;
    private final BitrateMonitor bitrateMonitor = new BitrateMonitor();
    /**
     * Holds the outgoing chunk size and per-id header state, shared by send and readPacket.
     */
    private final ChunkStreamTable chunkStreams = new ChunkStreamTable();
    private Socket socket;
    private OutputStream output;
    /**
     * Written by the reader, media and closing threads, hence volatile.
     */
    private volatile boolean publishing;
    /**
     * Message stream id taken from the createStream reply, or 1 when that reply has no number at
     * index 1.
     */
    private int streamId;

    public StreamTargetImpl(RtmpListener listener) {
        this.listener = listener;
        bitrateMonitor.listener = listener;
    }

    public boolean isRendered() {
        return publishing;
    }

    public boolean hasFeature(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath().substring(1);
            int slash = path.lastIndexOf('/');
            if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || slash < 0) {
                throw new IOException("not an rtmp://host/app/stream url");
            }
            String app = path.substring(0, slash);
            String streamName = path.substring(slash + 1) + (uri.getQuery() != null ? "?" + uri.getQuery() : "");
            socket = new Socket();
            // getPort() is -1 when the URL has no port, so 1935 is used; connecting waits at most
            // 5000 ms.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 5000);
            // The 5 s read timeout makes a silent server fail expect() during setup instead of
            // blocking forever.
            socket.setSoTimeout(5000);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
            // Version byte 3 and C1 go out in one flush.
            output.write(3);
            Handshake.writeC1(output);
            output.flush();
            Handshake handshake = new Handshake();
            Handshake.readS0(input);
            handshake.readS1(input);
            // S1's data is echoed back as C2 before S2 is read.
            output.write(handshake.s1Data);
            output.flush();
            Handshake.readS2(input);

            CommandMessage connect = new CommandMessage("connect", 1);
            AmfObject info = new AmfObject();
            info.putString("app", app);
            info.putString("type", "nonprivate");
            info.putString("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            info.putString("tcUrl", url.substring(0, url.lastIndexOf('/')));
            connect.addArgument(info);
            send(connect);
            expect(input, "_result", 1);
            // releaseStream and FCPublish replies are never awaited; only createStream's _result
            // for transaction 4 is.
            sendCommand("releaseStream", 2, streamName);
            sendCommand("FCPublish", 3, streamName);
            sendCommand("createStream", 4, null);
            CommandMessage created = expect(input, "_result", 4);
            streamId = created.arguments.size() > 1 && created.arguments.get(1) instanceof AmfNumber
                    ? (int) ((AmfNumber) created.arguments.get(1)).value : 1;
            CommandMessage publish = new CommandMessage("publish", 5);
            publish.header.messageStreamId = streamId;
            publish.addArgument(new AmfInteger(0));
            publish.addArgument(new AmfString(streamName));
            publish.addArgument(new AmfString("live"));
            send(publish);
            // -1 waits for any onStatus with code NetStream.Publish.Start; any other onStatus that
            // is not a rejection is skipped.
            expect(input, "onStatus", -1);

            DataMessage metaData = new DataMessage();
            metaData.header.messageStreamId = streamId;
            metaData.setName("@setDataFrame");
            metaData.addArgument(new AmfString("onMetaData"));
            AmfDataFrame frame = new AmfDataFrame();
            frame.putNumber(x, "width");
            frame.putNumber(y, "height");
            frame.putNumber(7, "videocodecid");
            frame.putNumber(10, "audiocodecid");
            metaData.addArgument(frame);
            send(metaData);
            // Once publishing, the timeout is removed so the reader can block between sparse
            // server messages.
            socket.setSoTimeout(0);
            publishing = true;
            // Starts the first bitrate window now, so setup time is not counted.
            bitrateMonitor.lastReportTime = System.currentTimeMillis();
            listener.onConnectionSuccessRtmp();
            // The daemon thread drains acks and control messages so the server's replies don't
            // back up, and it does not keep the process alive.
            Thread reader = new Thread(() -> drain(input), TAG);
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (Exception e) {
            // Any exception, including a bad URL or a parse error, ends here; String.valueOf turns
            // a null message into "null".
            Log.w(TAG, "publish failed: " + e);
            closeSocket();
            listener.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
            return false;
        }
    }

    private void sendCommand(String name, int transactionId, String argument) throws IOException {
        CommandMessage command = new CommandMessage(name, transactionId);
        command.addArgument(new AmfInteger(0));
        if (argument != null) command.addArgument(new AmfString(argument));
        send(command);
    }

    /**
     * Synchronized so video, audio and close commands from different threads each write a whole
     * message; chunks use txChunkSize, 128 unless changed.
     */
    private synchronized void send(Packet packet) throws IOException {
        packet.writeTo(output, chunkStreams.txChunkSize, chunkStreams.getChunkStream(packet.header.chunkStreamId));
        output.flush();
    }

    /** Reads until the named reply (for transactionId, or any when -1); an _error or a failed onStatus throws. */
    private CommandMessage expect(InputStream input, String name, int transactionId) throws IOException {
        while (true) {
            Packet packet = readPacket(input);
            // Control and acknowledgement packets are skipped while waiting for a command.
            if (!(packet instanceof CommandMessage)) continue;
            CommandMessage command = (CommandMessage) packet;
            String code = "";
            // If several object arguments carry a code, the last one wins.
            for (AmfValue argument : command.arguments) {
                if (argument instanceof AmfObject && ((AmfObject) argument).properties.get("code") != null) {
                    code = ((AmfObject) argument).properties.get("code").toString();
                }
            }
            // For example, NetStream.Publish.BadName or a code containing "Rejected" aborts the
            // setup, and so does any _error reply.
            if ("_error".equals(command.commandName) || code.contains("Rejected") || code.endsWith("BadName")) {
                if (code.contains("Auth") || code.contains("authentication")) listener.onAuthErrorRtmp();
                throw new IOException(command.commandName + " " + code);
            }
            if (command.commandName.equals(name) && (transactionId < 0 || command.transactionId == transactionId)) {
                // Replies whose name or transaction id don't match are dropped and reading
                // continues.
                if (transactionId >= 0 || code.equals("NetStream.Publish.Start")) return command;
            }
        }
    }

    // CompatDelegate kind 28 holds the chunk reader.
    private CompatDelegate chunkReader;

    private Packet readPacket(InputStream input) throws IOException {
        // Created once and reused, so chunk state built during setup carries into the drain loop.
        if (chunkReader == null) chunkReader = new CompatDelegate(28, chunkStreams);
        return chunkReader.readPacket(input);
    }

    private void drain(InputStream input) {
        try {
            while (publishing) readPacket(input);
        } catch (IOException e) {
            // If close() already cleared the flag, the exception is ignored, so the listener hears
            // of one disconnect only.
            if (publishing) {
                publishing = false;
                closeSocket();
                listener.onDisconnectRtmp();
            }
        }
    }

    public void writeData(int size, int timestamp, byte[] body) {
        write(new VideoMessage(), size, timestamp, body);
    }

    public void writeMetadata(int size, int timestamp, byte[] body) {
        write(new AudioMessage(), size, timestamp, body);
    }

    private void write(RawDataMessage message, int size, int timestamp, byte[] body) {
        // Frames written before publish starts or after a failure are silently dropped.
        if (!publishing) return;
        message.data = body;
        message.size = size;
        message.header.absoluteTimestamp = timestamp;
        message.header.messageStreamId = streamId;
        try {
            send(message);
            // The bitrate counts size times 8 bits, using the given size rather than body.length.
            bitrateMonitor.addBytes(size * 8L);
        } catch (IOException e) {
            // Only the first failing writer closes the socket and reports; later ones find
            // publishing already false.
            if (publishing) {
                publishing = false;
                closeSocket();
                listener.onConnectionFailedRtmp("write: " + e.getMessage());
            }
        }
    }

    public void close() {
        boolean wasPublishing = publishing;
        // The flag is cleared before the teardown commands so writers stop and the reader treats
        // the coming socket error as expected.
        publishing = false;
        if (wasPublishing) {
            try {
                // FCUnpublish (6) and deleteStream (7) are sent without waiting for replies.
                sendCommand("FCUnpublish", 6, null);
                CommandMessage delete = new CommandMessage("deleteStream", 7);
                delete.addArgument(new AmfInteger(0));
                delete.addArgument(new AmfNumber(streamId));
                send(delete);
            } catch (IOException e) {
                Log.w(TAG, "close: " + e.getMessage());
            }
        }
        closeSocket();
        // A close before publishing, or after a failure, does not report a disconnect.
        if (wasPublishing) listener.onDisconnectRtmp();
    }

    private void closeSocket() {
        try {
            // socket is null if hasFeature never ran; errors on close are ignored.
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
