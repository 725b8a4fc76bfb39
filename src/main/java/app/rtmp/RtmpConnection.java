/*
 * Serves one RTMP peer on its own thread. run performs the handshake, then reads packets until it
 * is interrupted or a read fails. Commands go to handleCommand, @setDataFrame metadata and the
 * first audio message are stored, and media goes to each subscriber the server lists under this
 * connection. The same object is also the player side: a publisher's thread calls onAudioData and
 * onVideoData, which write to this peer only once startPlay and the flags allow it. sendPacket is
 * synchronized because both threads write to one socket.
 */
package app.rtmp;

import amf.AmfBoolean;
import amf.AmfDataFrame;
import amf.AmfInteger;
import amf.AmfNumber;
import amf.AmfObject;
import amf.AmfString;
import amf.AmfType;
import amf.AmfValue;
import android.util.Log;
import chunk.ChunkStream;
import chunk.ChunkStreamTable;
import chunk.MediaDataListener;
import app.compat.delegate.CompatDelegate;
import core.Packet;
import headers.MessageHeader;
import packets.AudioMessage;
import packets.CommandMessage;
import packets.DataMessage;
import packets.Handshake;
import packets.MessageType;
import packets.RawDataMessage;
import packets.StreamResetMessage;
import packets.UserControlEvent;
import packets.UserControlMessage;
import packets.VideoMessage;
import session.StreamSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;

public final class RtmpConnection extends Thread implements StreamSession {
    public AmfDataFrame metaData;
    /**
     * Gates forwarded media on the player side. startPlay clears it. It is set when onAudioData
     * sends the stream-is-recorded message or when run answers user control event 4.
     */
    public boolean metadataSent;
    public boolean playing;
    /**
     * On a publisher this is the first audio message received. On a player it is the publisher's
     * value copied in at subscription; when it is null, video is not held back for it.
     */
    public byte[] sequenceHeader;
    /**
     * Holds the last received video message whose second byte is 0. onVideoData sends it to a new
     * player first.
     */
    public byte[] videoSequenceHeader;
    /**
     * Set after the first forwarded video frame, so the header step runs once; startPlay does not
     * clear it.
     */
    public boolean sentVideoSequenceHeader;
    /**
     * Starts as the peer's host name. publish, FCPublish and play replace it, and sessions are
     * matched on it ignoring case.
     */
    public String streamName;
    /**
     * Starts true, so nothing waits on it until startPlay clears it for a stream that has a
     * publisher. It is set again once the audio header is written.
     */
    public boolean sentSequenceHeader;
    public ChunkStreamTable chunkStreams;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public RtmpServer server;
    public Handshake handshake;
    public CompatDelegate chunkReader;

    /**
     * First maps the name to an index. Names not listed get -1 and receive no reply, and the same
     * happens to any command whose expected argument is missing or has the wrong AMF type.
     */
    public final void handleCommand(CommandMessage command) {
        String commandName = command.commandName;
        PrintStream out = System.out;
        out.println(commandName);
        int commandIndex = -1;
        switch (commandName) {
            case "publish":
                commandIndex = 3;
                break;
            case "play":
                commandIndex = 4;
                break;
            case "pause":
                commandIndex = 5;
                break;
            case "FCPublish":
                commandIndex = 2;
                break;
            case "connect":
                commandIndex = 0;
                break;
            case "createStream":
                commandIndex = 1;
                break;
            default:
                break;
        }
        switch (commandIndex) {
            case 0:
                // connect is answered only when the first argument is an AMF object whose app
                // property is the string "live"; any other connect gets no reply.
                if (command.arguments.size() >= 1 && command.arguments.get(0) instanceof AmfObject) {
                    AmfObject connectObject = (AmfObject) command.arguments.get(0);
                    if (connectObject.properties.containsKey("app") && connectObject.properties.get("app") instanceof AmfString
                            && ((AmfString) connectObject.properties.get("app")).value.equals("live")) {
                        out.println("进来了???");
                        int transactionId = command.transactionId;
                        AmfObject serverInfo = new AmfObject();
                        serverInfo.putString("fmsVer", "FMS/4,5,1,484");
                        serverInfo.putNumber(255, "capabilities");
                        serverInfo.putNumber(1, "mode");
                        AmfObject status = new AmfObject();
                        status.putString("level", "status");
                        status.putString("code", "NetConnection.Connect.Success");
                        status.putString("description", "Connection succeeded.");
                        status.putNumber(3, "objectEncoding");
                        CommandMessage result = new CommandMessage("_result", transactionId);
                        // The header values match sendCommand: an AMF0 command on message stream 0
                        // at timestamp 0.
                        MessageHeader header = (MessageHeader) result.header;
                        header.messageType = MessageType.COMMAND_AMF0;
                        header.messageStreamId = 0;
                        header.absoluteTimestamp = 0;
                        result.addArgument(serverInfo);
                        result.addArgument(status);
                        this.sendPacket(result, this.output);
                    }
                }
                break;
            case 1:
                // 1337 is the stream id handed out to every client
                this.sendCommand("_result", command.transactionId, this.output,
                        new AmfValue[]{new AmfInteger(AmfType.NULL.code), new AmfNumber(1337.0)});
                break;
            case 2: {
                // The stream name is taken from the second argument, at index 1.
                String publishName = stringArgument(command, 1);
                if (publishName == null) {
                    break;
                }
                int transactionId = command.transactionId;
                OutputStream stream = this.output;
                // Binding with an empty list replaces any session that already publishes this
                // name, ignoring case, and drops that session's subscribers.
                this.streamName = publishName;
                this.server.bindSubscribers(this, new StreamSession[0]);
                AmfObject info = new AmfObject();
                info.putString("code", "NetStream.Publish.Start");
                info.putString("description", publishName);
                this.sendCommand("onFCPublish", 0, stream, new AmfValue[]{new AmfInteger(0), info});
                this.sendCommand("_result", transactionId, stream, new AmfValue[]{new AmfInteger(0), new AmfInteger(0)});
                break;
            }
            case 3: {
                String publishName = stringArgument(command, 1);
                if (publishName == null) {
                    break;
                }
                int transactionId = command.transactionId;
                OutputStream stream = this.output;
                // If another session owns the name, the client gets BadName and nothing else. If
                // FCPublish already bound this connection, existing is this, and that binding is
                // kept along with any subscribers gathered since.
                StreamSession existing = this.server.findPublisher(publishName);
                if (existing != null && existing != this) {
                    AmfObject error = new AmfObject();
                    error.putString("level", "error");
                    error.putString("code", "NetStream.Publish.BadName");
                    error.putString("description", publishName);
                    this.sendCommand("onStatus", 0, stream, new AmfValue[]{new AmfInteger(0), error});
                    break;
                }
                // Binding this connection again would reset its subscriber list to empty, so only
                // a name nobody holds is bound here.
                if (existing == null) {
                    this.streamName = publishName;
                    this.server.bindSubscribers(this, new StreamSession[0]);
                }
                AmfObject status = new AmfObject();
                status.putString("level", "status");
                status.putString("code", "NetStream.Publish.Start");
                status.putString("description", "Stream is now published.");
                status.putString("details", publishName);
                this.sendCommand("onStatus", 0, stream, new AmfValue[]{new AmfInteger(0), status});
                this.sendCommand("_result", transactionId, stream, new AmfValue[]{new AmfInteger(0), new AmfInteger(0)});
                break;
            }
            case 4: {
                String playName = stringArgument(command, 1);
                if (playName == null) {
                    break;
                }
                int transactionId = command.transactionId;
                OutputStream stream = this.output;
                out.println("handPlay");
                this.streamName = playName;
                // Also copies the publisher's audio header and metadata into this connection. When
                // no publisher has the name, nothing is subscribed, yet startPlay still sends
                // Play.Reset and Play.Start and sets playing.
                this.server.addSubscriber(this.server.findPublisher(playName), this);
                this.startPlay(stream);
                this.sendCommand("_result", transactionId, stream, new AmfValue[]{new AmfInteger(0), new AmfInteger(0)});
                break;
            }
            case 5: {
                // pause needs a boolean second argument. true only sends Pause.Notify; false goes
                // through startPlay, which resends metadata and clears metadataSent again.
                if (command.arguments.size() < 2 || !(command.arguments.get(1) instanceof AmfBoolean)) {
                    break;
                }
                Boolean paused = ((AmfBoolean) command.arguments.get(1)).value;
                int transactionId = command.transactionId;
                OutputStream stream = this.output;
                if (paused) {
                    AmfObject status = new AmfObject();
                    status.putString("level", "status");
                    status.putString("code", "NetStream.Pause.Notify");
                    status.putString("description", "Pausing.");
                    this.sendCommand("onStatus", 0, stream, new AmfValue[]{new AmfInteger(0), status});
                } else {
                    this.startPlay(stream);
                }
                this.sendCommand("_result", transactionId, stream, new AmfValue[]{new AmfInteger(0), new AmfInteger(0)});
                break;
            }
        }
    }

    /**
     * Returns null when there are too few arguments or the argument is not an AmfString; callers
     * then drop the command.
     */
    private static String stringArgument(CommandMessage command, int index) {
        if (command.arguments.size() <= index || !(command.arguments.get(index) instanceof AmfString)) {
            return null;
        }
        return ((AmfString) command.arguments.get(index)).value;
    }

    /**
     * Each stage runs only while the state shows it has not happened yet. The first creates the
     * Handshake, reads, and writes version byte 3. The second reads S1, writes C1 and echoes the
     * S1 bytes back. The third reads S2. On IOException the state is cleared, the output is
     * closed, and the exception is not rethrown.
     */
    public final void handshake(InputStream input, OutputStream output) throws IOException {
        try {
            if (this.handshake == null) {
                this.handshake = new Handshake();
                Handshake.readS0(input);
                Log.d("Handshake", "writeC0");
                output.write(3);
            }

            Handshake current = this.handshake;
            if (current.s1Data == null) {
                current.readS1(input);
                Handshake.writeC1(output);
                Log.d("Handshake", "writeC2");
                byte[] s1Data = this.handshake.s1Data;
                // Echoing needs the bytes readS1 left in s1Data. If there are none, an
                // IllegalStateException is thrown, and the IOException handler does not catch it.
                if (s1Data == null) {
                    throw new IllegalStateException("C2 cannot be written without S1 being read first");
                }

                output.write(s1Data);
            }

            if (this.handshake != null) {
                Handshake.readS2(input);
            }

        } catch (IOException e) {
            e.printStackTrace();
            this.handshake = null;
            output.close();
        }
    }

    @Override
    public final void setMetaData(AmfDataFrame metaData) {
        this.metaData = metaData;
    }

    /**
     * Must be called from another thread, because join waits for this thread's run, including its
     * map cleanup, to end.
     */
    @Override
    public final void close() {
        this.interrupt();
        // closing the socket ends a read that the interrupt cannot reach
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }

        try {
            this.join();
        } catch (InterruptedException e) {
            this.interrupt();
        }

    }

    @Override
    public final void onAckSizeChanged(int size, int seq) {
    }

    /**
     * Runs on the publisher's thread and only after startPlay has set playing. Sends the
     * stream-is-recorded message and the audio header, each once, and forwards audio only after
     * both have gone out. For example, after startPlay with a publisher, a first frame whose
     * nibble is not 1 sends the header and is then dropped, because metadataSent is still false.
     */
    @Override
    public final void onAudioData(int size, int timestamp, byte[] data) {
        if (this.playing) {
            AudioMessage message = new AudioMessage();
            // Takes the high four bits with a signed shift. A first byte of 0x12 gives 1, one of
            // 0x80 or more gives a negative value, and empty data gives 0.
            int frameType = data.length > 0 ? data[0] >> 4 : 0;
            OutputStream stream = this.output;
            if (frameType == 1 && !this.metadataSent) {
                this.metadataSent = true;
                // RTMP uses chunk stream 2 for protocol control messages. 1337 matches the stream
                // id handed out by createStream.
                UserControlMessage control = new UserControlMessage(UserControlEvent.STREAM_IS_RECORDED, this.chunkStreams.getChunkStream(2));
                control.setEventData(4);
                MessageHeader controlHeader = (MessageHeader) control.header;
                controlHeader.absoluteTimestamp = timestamp;
                controlHeader.messageStreamId = 1337;
                this.sendPacket(control, stream);
            }

            if (!this.sentSequenceHeader) {
                byte[] header = this.sequenceHeader;
                if (header != null) {
                    this.sentSequenceHeader = true;
                    int length = header.length;
                    message.data = header;
                    message.size = length;
                    MessageHeader messageHeader = (MessageHeader) message.header;
                    messageHeader.absoluteTimestamp = timestamp;
                    messageHeader.messageStreamId = 1337;
                    this.sendPacket(message, stream);
                }
            }

            if (!this.metadataSent) {
                return;
            }

            if (!this.sentSequenceHeader) {
                return;
            }

            message.data = data;
            message.size = size;
            MessageHeader messageHeader = (MessageHeader) message.header;
            messageHeader.absoluteTimestamp = timestamp;
            messageHeader.messageStreamId = 1337;
            this.sendPacket(message, stream);
        }

    }

    @Override
    public final boolean setStreamName(String streamName) {
        this.streamName = streamName;
        return true;
    }

    @Override
    public final boolean isRecording() {
        return false;
    }

    @Override
    public final byte[] getSequenceHeader() {
        return this.sequenceHeader;
    }

    /**
     * Sends an AMF0 command on message stream 0 at timestamp 0, with args added in order.
     */
    public final void sendCommand(String name, int transactionId, OutputStream stream, AmfValue[] args) {
        CommandMessage msg = new CommandMessage(name, transactionId);
        MessageHeader header = (MessageHeader) msg.header;
        header.messageType = MessageType.COMMAND_AMF0;
        header.messageStreamId = 0;
        header.absoluteTimestamp = 0;
        for (AmfValue arg : args) {
            msg.addArgument(arg);
        }
        this.sendPacket(msg, stream);
    }

    /**
     * Synchronized so that chunks of messages written by the read thread and by publisher threads
     * do not interleave. The header becomes the chunk stream's last sent header before writeTo is
     * given that chunk stream. Commands are recorded by transaction id in invokedMethods. Write
     * failures are swallowed, SocketException silently and other IOExceptions with a log line, so
     * callers are not told.
     */
    public final synchronized void sendPacket(Packet packet, OutputStream stream) {
        ChunkStreamTable table = this.chunkStreams;

        try {
            Object header = packet.header;
            ChunkStream chunkStream = table.getChunkStream(((MessageHeader) header).chunkStreamId);
            chunkStream.lastSentHeader = (MessageHeader) header;
            packet.writeTo(stream, table.txChunkSize, chunkStream);
            Log.d("RtmpConnection", "wrote packet: " + packet + ", size: " + ((MessageHeader) header).packetLength);
            if (packet instanceof CommandMessage) {
                int transactionId = ((CommandMessage) packet).transactionId;
                String commandName = ((CommandMessage) packet).commandName;
                table.invokedMethods.put(transactionId, commandName);
            }

            stream.flush();
        } catch (SocketException e) {
            // the socket is gone; nothing left to write to
        } catch (IOException e) {
            Log.e("RtmpConnection", "Caught IOException during write loop, shutting down: " + e.getMessage());
        }
    }

    /**
     * Sends Play.Reset and Play.Start, then sets playing and clears metadataSent. If streamName
     * has a publisher, sentSequenceHeader is cleared so onAudioData resends the audio header, and
     * onMetaData goes out on stream 1337. Without a publisher, the flag keeps its earlier value.
     */
    public final void startPlay(OutputStream stream) {
        AmfObject status = new AmfObject();
        status.putString("level", "status");
        status.putString("code", "NetStream.Play.Reset");
        status.putString("description", "Resetting and playing stream.");
        this.sendCommand("onStatus", 0, this.output, new AmfValue[]{new AmfInteger(0), status});
        status = new AmfObject();
        status.putString("level", "status");
        status.putString("code", "NetStream.Play.Start");
        status.putString("description", "Started playing.");
        this.sendCommand("onStatus", 0, this.output, new AmfValue[]{new AmfInteger(0), status});
        PrintStream out = System.out;
        out.println(this.streamName);
        this.playing = true;
        this.metadataSent = false;
        String name = this.streamName;
        if (this.server.findPublisher(name) != null) {
            out.println("keyframe");
            this.sentSequenceHeader = false;
            DataMessage metaDataMessage = new DataMessage();
            ((MessageHeader) metaDataMessage.header).messageStreamId = 1337;
            metaDataMessage.setName("onMetaData");
            metaDataMessage.addArgument(this.metaData);
            this.sendPacket(metaDataMessage, stream);
        }

    }

    @Override
    public final void setSequenceHeader(byte[] sequenceHeader) {
        this.sequenceHeader = sequenceHeader;
    }

    /**
     * Runs on the publisher's thread and looks up the publisher by name on each call. Before the
     * first forwarded frame, it sends the publisher's stored video header. The flag is then set
     * even if no header existed, so later frames skip this step.
     */
    @Override
    public final void onVideoData(int size, int timestamp, byte[] data) {
        // with no audio sequence header to send first (a video-only stream), video need not wait for it
        if (this.metadataSent && (this.sentSequenceHeader || this.sequenceHeader == null)) {
            VideoMessage message = new VideoMessage();
            StreamSession publisher = this.server.findPublisher(this.streamName);
            if (!this.sentVideoSequenceHeader && publisher instanceof RtmpConnection
                    && ((RtmpConnection) publisher).videoSequenceHeader != null && data != ((RtmpConnection) publisher).videoSequenceHeader) {
                byte[] header = ((RtmpConnection) publisher).videoSequenceHeader;
                message.data = header;
                message.size = header.length;
                message.header.absoluteTimestamp = timestamp;
                message.header.messageStreamId = 1337;
                this.sendPacket(message, this.output);
            }
            this.sentVideoSequenceHeader = true;
            // The same message object is reused for the frame after the header write.
            message.data = data;
            message.size = size;
            MessageHeader header = (MessageHeader) message.header;
            header.absoluteTimestamp = timestamp;
            header.messageStreamId = 1337;
            this.sendPacket(message, this.output);
        }
    }

    @Override
    public final String getStreamName() {
        return this.streamName;
    }

    @Override
    public final void run() {
        OutputStream output = this.output;
        InputStream input = this.input;
        // Does nothing, because this thread was created without a Runnable.
        super.run();

        try {
            // handshake catches its own IOExceptions, so this return is reached only if closing
            // the output there fails.
            this.handshake(input, output);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            // The loop ends when the thread is interrupted, as close does, or when a read throws;
            // Thread.interrupted also clears the flag.
            while (!Thread.interrupted()) {
                Packet packet = this.chunkReader.readPacket(input);
                if (packet == null) {
                    continue;
                }

                Object header = packet.header;
                // Dispatches on the enum ordinal; each case casts the packet to the class used for
                // that message type.
                int ordinal = ((MessageType) ((MessageHeader) header).messageType).ordinal();
                ChunkStreamTable table = this.chunkStreams;
                RtmpServer server = this.server;

                switch (ordinal) {
                    case 1:
                        // Resets the receive buffer of the chunk stream named in the message.
                        table.getChunkStream(((StreamResetMessage) packet).chunkStreamId).buffer.reset();
                        continue;
                    case 3:
                        switch (((UserControlMessage) packet).eventType.ordinal()) {
                            case 1:
                            case 2:
                            case 3:
                            default:
                                continue;
                            // Only event ordinal 4 gets an answer. It is a stream-is-recorded
                            // message, and metadataSent is set so this peer's player side may
                            // forward media.
                            case 4:
                                UserControlMessage reply = new UserControlMessage(UserControlEvent.STREAM_IS_RECORDED, table.getChunkStream(2));
                                reply.setEventData(4);
                                MessageHeader replyHeader = (MessageHeader) reply.header;
                                replyHeader.absoluteTimestamp = ((MessageHeader) header).absoluteTimestamp;
                                replyHeader.messageStreamId = 1337;
                                this.sendPacket(reply, output);
                                this.metadataSent = true;
                                continue;
                        }
                    case 7: {
                        byte[] data = ((RawDataMessage) packet).data;
                        // an AVC sequence header (AVCPacketType 0) is kept for players that join later
                        if (data.length > 1 && data[1] == 0) {
                            this.videoSequenceHeader = data;
                        }
                        int timestamp = ((MessageHeader) header).absoluteTimestamp;
                        // Only a bound publisher has an entry; for any other connection the frame
                        // is dropped. Each subscriber's onVideoData runs on this thread and writes
                        // to that subscriber's socket.
                        Object subscribers = server.subscribers.get(this);
                        if (subscribers == null) {
                            continue;
                        }

                        for (MediaDataListener subscriber : (ArrayList<MediaDataListener>) subscribers) {
                            subscriber.onVideoData(data.length, timestamp, data);
                        }
                        continue;
                    }
                    case 6: {
                        byte[] data = ((RawDataMessage) packet).data;
                        // Only the first audio message is kept as the sequence header; later ones
                        // are only forwarded.
                        if (this.sequenceHeader == null) {
                            this.sequenceHeader = data;
                        }

                        int timestamp = ((MessageHeader) header).absoluteTimestamp;
                        Object subscribers = server.subscribers.get(this);
                        if (subscribers == null) {
                            continue;
                        }

                        for (MediaDataListener subscriber : (ArrayList<MediaDataListener>) subscribers) {
                            subscriber.onAudioData(data.length, timestamp, data);
                        }
                        continue;
                    }
                    case 12:
                        this.handleCommand((CommandMessage) packet);
                        continue;
                    case 11: {
                        DataMessage dataMessage = (DataMessage) packet;
                        // Only @setDataFrame with an AmfDataFrame as its third argument changes
                        // state; the second argument is only printed.
                        if (dataMessage.arguments.size() < 1 || !(dataMessage.arguments.get(0) instanceof AmfString)) {
                            continue;
                        }
                        String dataName = ((AmfString) dataMessage.arguments.get(0)).value;
                        PrintStream out = System.out;
                        out.println(dataName);
                        if (!dataName.equals("@setDataFrame")) {
                            continue;
                        }

                        if (dataMessage.arguments.size() < 2) {
                            continue;
                        }
                        if (dataMessage.arguments.get(1) instanceof AmfString) {
                            out.println(((AmfString) dataMessage.arguments.get(1)).value);
                        }
                        if (dataMessage.arguments.size() > 2 && dataMessage.arguments.get(2) instanceof AmfDataFrame) {
                            this.metaData = (AmfDataFrame) dataMessage.arguments.get(2);
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // the peer is gone: drop it from the stream table and close the socket
        synchronized (this.server) {
            this.server.subscribers.remove(this);
            // a copy without this peer replaces each list, so a publisher thread walking the old one is undisturbed
            for (Object entry : this.server.subscribers.entrySet()) {
                ArrayList list = new ArrayList<>((ArrayList) ((Map.Entry) entry).getValue());
                list.remove(this);
                ((Map.Entry) entry).setValue(list);
            }
        }
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void onStatusEvent(String code, String description) {
    }

    @Override
    public final AmfDataFrame getMetaData() {
        return this.metaData;
    }
}
