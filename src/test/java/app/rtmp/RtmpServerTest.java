/*
 * Runs an RTMP server on a local port and checks relaying end to end. A publisher
 * (StreamTargetImpl) pushes headers and frames. The player either speaks raw RTMP over a socket,
 * with handshake, commands and packet reading done by hand, or is a media3 RtmpDataSource. The
 * listener records connection events in order. playersReady reads the server's subscriber table
 * under the server's lock.
 */
package app.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amf.AmfInteger;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import amf.AmfNumber;
import amf.AmfObject;
import amf.AmfString;
import app.compat.delegate.CompatDelegate;
import app.rtmp.stream.StreamTargetImpl;
import com.pridevia.app.platform.AndroidPlatformSurfaceTest;
import chunk.ChunkStreamTable;
import core.Packet;
import packets.CommandMessage;
import packets.DataMessage;
import packets.Handshake;
import packets.RawDataMessage;
import packets.UserControlEvent;
import packets.UserControlMessage;
import packets.VideoMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtmpServerTest {
    private static final byte[] AAC_HEADER = {(byte) 0xAF, 0, 0x12, 0x10};
    private static final byte[] AVC_HEADER = {0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 1, 0x67, 1, 0, 1, 0x68};
    /**
     * Connection callbacks in arrival order; the first test expects connected first and
     * disconnected last.
     */
    private final List<String> events = new ArrayList<>();

    private final RtmpListener listener = new RtmpListener() {
        public void onAuthErrorRtmp() {
        }

        public void onAuthSuccessRtmp() {
        }

        public void onConnectionFailedRtmp(String reason) {
            events.add("failed " + reason);
        }

        public void onConnectionSuccessRtmp() {
            events.add("connected");
        }

        public void onDisconnectRtmp() {
            events.add("disconnected");
        }

        public void onNewBitrateRtmp(long bitrate) {
        }
    };

    private static void send(Packet packet, OutputStream out, ChunkStreamTable table) throws Exception {
        // 128 bytes is the chunk size each packet is split into. The chunk stream for the packet's
        // id comes from the same table on every call.
        packet.writeTo(out, 128, table.getChunkStream(packet.header.chunkStreamId));
        out.flush();
    }

    private static Packet next(CompatDelegate reader, InputStream in) throws Exception {
        Packet packet;
        do {
            // readPacket can return null, so this repeats until it yields a packet; a silent
            // server ends the wait through the socket timeout.
            packet = reader.readPacket(in);
        } while (packet == null);
        return packet;
    }

    @Test
    public void publishIsRelayedToPlayer() throws Exception {
        RtmpServer server = new RtmpServer();
        server.start();
        StreamTargetImpl publisher = new StreamTargetImpl(listener);
        try (Socket player = new Socket("127.0.0.1", server.port)) {
            String url = "rtmp://127.0.0.1:" + server.port + "/live/cam";
            // hasFeature connects the publisher to the url, which the listener's first event,
            // connected, confirms.
            assertTrue(publisher.hasFeature(url));
            assertEquals("connected", events.get(0));
            // Both headers go out before any player exists, so the server has to keep them and
            // hand them to the player later.
            publisher.writeMetadata(AAC_HEADER.length, 0, AAC_HEADER);
            publisher.writeData(AVC_HEADER.length, 0, AVC_HEADER);

            player.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(player.getInputStream());
            OutputStream out = player.getOutputStream();
            ChunkStreamTable table = new ChunkStreamTable();
            CompatDelegate reader = new CompatDelegate(28, table);
            // Handshake by hand: the client sends C0 with version byte 3 and C1, reads S0 and S1,
            // echoes S1 back as C2, then reads S2.
            out.write(3);
            Handshake.writeC1(out);
            Handshake handshake = new Handshake();
            Handshake.readS0(in);
            handshake.readS1(in);
            out.write(handshake.s1Data);
            Handshake.readS2(in);
            CommandMessage connect = new CommandMessage("connect", 1);
            AmfObject app = new AmfObject();
            app.putString("app", "live");
            connect.addArgument(app);
            send(connect, out, table);
            assertEquals("_result", ((CommandMessage) next(reader, in)).commandName);
            CommandMessage create = new CommandMessage("createStream", 2);
            create.addArgument(new AmfInteger(0));
            send(create, out, table);
            CommandMessage created = (CommandMessage) next(reader, in);
            // The createStream reply's second argument is the stream id, 1337, which the buffer
            // message and every video message below must carry.
            assertEquals(1337.0, ((AmfNumber) created.arguments.get(1)).value, 0);
            CommandMessage play = new CommandMessage("play", 3);
            play.addArgument(new AmfInteger(0));
            play.addArgument(new AmfString("cam"));
            send(play, out, table);
            // The chunk stream argument is null here. The event data carries the stream id, and
            // SET_BUFFER_LENGTH also writes its buffer length, which stays 0.
            UserControlMessage buffer = new UserControlMessage(UserControlEvent.SET_BUFFER_LENGTH, null);
            buffer.setEventData(1337);
            send(buffer, out, table);

            List<String> seen = new ArrayList<>();
            List<byte[]> media = new ArrayList<>();
            // Reads until four media bodies arrive, recording status codes and data message names
            // in order. Live frames are published only in reaction to what arrives, so their place
            // in the sequence is fixed.
            while (media.size() < 4) {
                Packet packet = next(reader, in);
                if (packet instanceof CommandMessage && ((CommandMessage) packet).commandName.equals("onStatus")) {
                    seen.add(((AmfObject) ((CommandMessage) packet).arguments.get(1)).properties.get("code").toString());
                } else if (packet instanceof DataMessage) {
                    seen.add(((DataMessage) packet).arguments.get(0).toString());
                } else if (packet instanceof RawDataMessage) {
                    media.add(((RawDataMessage) packet).data);
                    if (media.size() == 2) {
                        // Once two media bodies are in, a live video frame is published at
                        // timestamp 40.
                        publisher.writeData(6, 40, new byte[]{0x27, 1, 0, 0, 0, 9});
                    }
                } else if (packet instanceof UserControlMessage) {
                    // Each user control message from the server triggers a live audio frame at
                    // timestamp 20.
                    publisher.writeMetadata(3, 20, new byte[]{(byte) 0xAF, 1, 7});
                }
                if (packet instanceof VideoMessage) assertEquals(1337, packet.header.messageStreamId);
            }
            // The media order is the stored audio header, then the live audio frame, then the
            // stored video header, then the live video frame.
            assertEquals("[NetStream.Play.Reset, NetStream.Play.Start, onMetaData]", seen.toString());
            assertArrayEquals(AAC_HEADER, media.get(0));
            assertArrayEquals(new byte[]{(byte) 0xAF, 1, 7}, media.get(1));
            assertArrayEquals(AVC_HEADER, media.get(2));
            assertArrayEquals(new byte[]{0x27, 1, 0, 0, 0, 9}, media.get(3));
        } finally {
            publisher.close();
            server.stop();
        }
        assertEquals("disconnected", events.get(events.size() - 1));
    }

    @Test
    public void aPlayerLeavingLeavesThePublisherAndTheOtherPlayerRunning() throws Exception {
        RtmpServer server = new RtmpServer();
        server.start();
        StreamTargetImpl publisher = new StreamTargetImpl(listener);
        DataSpec url = new DataSpec(Uri.parse("rtmp://127.0.0.1:" + server.port + "/live/cam"));
        RtmpDataSource leaving = new RtmpDataSource();
        RtmpDataSource staying = new RtmpDataSource();
        try {
            assertTrue(publisher.hasFeature(url.uri.toString()));
            leaving.open(url);
            // Each player is waited for until the server lists it and has sent it metadata, so the
            // second open starts only after the first is set up.
            AndroidPlatformSurfaceTest.waitFor("first player", () -> playersReady(server, 1));
            staying.open(url);
            AndroidPlatformSurfaceTest.waitFor("second player", () -> playersReady(server, 2));
            // A frame first, so the players' FLV header (video only) goes out a second into the stream, with the big one.
            publisher.writeData(6, 0, new byte[]{0x17, 1, 0, 0, 0, 1});
            // A frame larger than the socket buffers: when the first player has it all and leaves, the server's
            // publisher thread is still writing it to the second, which reads nothing yet.
            byte[] big = new byte[16_000_000];
            big[0] = 0x17;
            big[1] = 1;
            publisher.writeData(big.length, 1000, big);
            readTag(leaving, big.length);
            // The leaving player has read the whole big tag and closes. The server must then drop
            // it from the list and keep both the publisher and the other player.
            leaving.close();
            AndroidPlatformSurfaceTest.waitFor("first player gone", () -> playersReady(server, 1));
            byte[] next = {0x27, 1, 0, 0, 0, 7, 7};
            publisher.writeData(next.length, 1040, next);
            // The staying player must still get the big tag intact and then the next frame,
            // despite the other player's exit.
            readTag(staying, big.length);
            readTag(staying, next.length);
        } finally {
            staying.close();
            publisher.close();
            server.stop();
        }
    }

    private static boolean playersReady(RtmpServer server, int count) {
        synchronized (server) {
            // Only one stream is published, so the first value in subscribers is its player list.
            List<?> players = (List<?>) server.subscribers.values().iterator().next();
            // Ready means exactly count players, with the newest one, at index count - 1, already
            // sent its metadata.
            return players.size() == count && ((RtmpConnection) players.get(count - 1)).metadataSent;
        }
    }

    /** Reads FLV tags until one with a body of the given size. */
    private static void readTag(RtmpDataSource player, int bodySize) throws Exception {
        // An FLV tag is an 11-byte header, the body and a 4-byte previous tag size; for the
        // seven-byte frame that is 11 + 7 + 4 = 22.
        byte[] tag = new byte[11 + bodySize + 4];
        // A read that returns fewer bytes than the buffer holds is discarded and the next read
        // tried, until one read fills the whole buffer.
        while (player.read(tag, 0, tag.length) != tag.length) {
        }
    }
}
