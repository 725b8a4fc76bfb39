/*
 * Tests the server that accepts phone cast clients over a line-based TCP handshake and passes
 * their tagged H.264 frames to a decoder. Each test goes through startServer, which registers a
 * shadow AVC decoder that counts processed buffers. It also sets a connect callback that returns
 * one Surface, sets a rotation callback that opens a latch on 90 degrees, and starts the server on
 * a free port. tearDown stops the server after every test. Frames are one tag byte plus Annex B
 * data, where tag 1 carries config and tags 2 and 3 carry pictures. The tests cover a full client
 * session, rejection of busy and malformed handshakes, and H264Decoder reading the frame size from
 * an SPS.
 */
package com.pridevia.app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class RemoteSourceServerTest {
    /**
     * Two NAL units, each behind a 00 00 00 01 start code, sent as the tag-1 config frame before
     * any picture.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
            (byte) 0xbf, (byte) 0xe5, (byte) 0xc0, 0x44, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, and
     * tearDown stops it.
     */
    private final RemoteSourceServer server = new RemoteSourceServer(RuntimeEnvironment.getApplication());
    /**
     * Counts calls to the shadow decoder's process callback, that is, buffers that actually passed
     * through the decoder.
     */
    private final AtomicInteger decoded = new AtomicInteger();

    @After
    public void tearDown() {
        server.stop();
    }

    private int startServer(CountDownLatch rotated) throws Exception {
        // Input and output buffers are 1 << 16 = 65536 bytes each, and each buffer is counted and
        // then copied through unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
        Surface output = new Surface(new SurfaceTexture(1));
        // Every connecting source gets the same Surface, so the decoder always has somewhere to
        // render.
        server.setOnSourceConnected((id, name, kind) -> output);
        server.setOnRotationRequested((id, degrees) -> {
            // Only a 90-degree request opens the latch, which matches the SET_ROTATION|90 command
            // sent by the first test.
            if (degrees == 90) rotated.countDown();
            return kotlin.Unit.INSTANCE;
        });
        int port = AndroidPlatformSurfaceTest.freePort();
        server.start(port);
        return port;
    }

    /**
     * Prepends one tag byte: tag 2 with {0,0,0,1,0x65} gives {2,0,0,0,1,0x65}, one byte longer
     * than the input.
     */
    private static byte[] frame(int tag, byte[] annexB) {
        byte[] f = new byte[annexB.length + 1];
        f[0] = (byte) tag;
        System.arraycopy(annexB, 0, f, 1, annexB.length);
        return f;
    }

    @Test
    public void phoneCastClientRegistersAndItsFramesReachTheDecoder() throws Exception {
        CountDownLatch rotated = new CountDownLatch(1);
        int port = startServer(rotated);
        CountDownLatch connected = new CountDownLatch(1);
        // Connects to the server's /connect path as source "phone" of kind "CAMERA", and only the
        // first callback, fired on connect, opens the latch.
        WebSocketTransmitter client = new WebSocketTransmitter("tcp://127.0.0.1:" + port + "/connect", "phone", "CAMERA",
                () -> { connected.countDown(); return kotlin.Unit.INSTANCE; }, () -> kotlin.Unit.INSTANCE, e -> kotlin.Unit.INSTANCE);
        client.connect();
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        // The config frame goes first so the decoder can be set up before any picture data
        // arrives.
        assertTrue(client.sendFrame(frame(1, SPS_PPS)));
        for (int i = 0; i < 5; i++) {
            // The first picture is tagged 2 and the next four are tagged 3, while byte i makes
            // each payload different.
            assertTrue(client.sendFrame(frame(i == 0 ? 2 : 3, new byte[]{0, 0, 0, 1, 0x65, (byte) i, 1, 2, 3})));
        }
        // The command travels over the same connection, and the server reports it through the
        // rotation callback with 90.
        assertTrue(client.sendCommand("SET_ROTATION|90"));
        assertTrue(rotated.await(5, TimeUnit.SECONDS));
        // Decoding runs asynchronously, so the test waits until at least 3 buffers have gone
        // through the shadow decoder rather than expecting all of them.
        AndroidPlatformSurfaceTest.waitFor("decoded frames", () -> decoded.get() >= 3);
        client.disconnect();
    }

    @Test
    public void rejectsSecondSessionAndRequestsThatAreNotRegister() throws Exception {
        int port = startServer(new CountDownLatch(1));
        // Speaks the handshake by hand: the client sends REGISTER|name|kind|0 followed by a
        // newline, and the server answers CONFIRM|1 on one line.
        try (Socket first = new Socket("127.0.0.1", port)) {
            first.getOutputStream().write("REGISTER|a|CAMERA|0\n".getBytes());
            BufferedReader firstIn = new BufferedReader(new InputStreamReader(first.getInputStream()));
            assertEquals("CONFIRM|1", firstIn.readLine());
            // The session is stored just after CONFIRM is written, so a second client is asked again.
            AndroidPlatformSurfaceTest.waitFor("busy", () -> {
                try {
                    return "REJECT|BUSY".equals(exchange(port, "REGISTER|b|CAMERA|0\n"));
                } catch (Exception e) {
                    return false;
                }
            });
        }
        // After the first socket closes, the test polls until a non-REGISTER line such as HELLO is
        // answered with REJECT|NOT_REGISTER.
        AndroidPlatformSurfaceTest.waitFor("first session gone", () -> {
            try {
                return "REJECT|NOT_REGISTER".equals(exchange(port, "HELLO\n"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void decoderTakesTheFrameSizeFromAPhoneStreamsSps() {
        // SPS of libx264 (High profile, 4:2:0) made with ffmpeg from testsrc at 320x240 and 1920x1080.
        byte[][] spsOf = {
                {0, 0, 0, 1, 103, 100, 0, 13, -84, -39, 65, 65, -5, 1, 16, 0, 0, 3, 0, 16, 0, 0, 3, 3, 32, -15, 66, -103, 96},
                {0, 0, 0, 1, 103, 100, 0, 40, -84, -39, 64, 120, 2, 39, -27, -64, 68, 0, 0, 3, 0, 4, 0, 0, 3, 0, -56, 60, 96, -58, 88}};
        List<String> sizes = new ArrayList<>();
        // The onConfigured hook records the width and height that H264Decoder put into its
        // MediaFormat, which shows the size it derived from each SPS.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                sizes.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }));
        // Each SPS gets a fresh decoder that is fed only the config frame and then stopped, so the
        // sizes list holds one entry per SPS, in input order.
        for (byte[] sps : spsOf) {
            H264Decoder decoder = new H264Decoder(new Surface(new SurfaceTexture(1)));
            decoder.feed(frame(H264Decoder.TAG_SPS_PPS, sps));
            decoder.stop();
        }
        assertEquals(List.of("320x240", "1920x1080"), sizes);
    }

    /**
     * Opens a one-shot connection with a 5 s read timeout so a silent server makes the waitFor
     * lambda return false instead of blocking; readLine gives null if the server closes without
     * replying.
     */
    private static String exchange(int port, String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            new DataOutputStream(s.getOutputStream()).write(line.getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }
}
