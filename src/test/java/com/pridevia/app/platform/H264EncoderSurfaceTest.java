/*
 * Checks that the encoder's drain step puts a one-byte tag in front of each encoded buffer before
 * handing it to the callback: 1 for codec config, 2 for a keyframe and 3 for a delta frame.
 * Robolectric's shadow AVC encoder copies input to output, so the test writes NAL bytes straight
 * into the encoder's codec field with the matching buffer flags. It then reads the tagged frames
 * in order from a blocking queue filled by the callback. The test also checks that stop() clears
 * the codec field.
 */
package com.pridevia.app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class H264EncoderSurfaceTest {

    /**
     * Waits up to one second (the timeout is in microseconds) for an input buffer, copies the
     * bytes in and queues them with presentation time 0 and the given flags.
     */
    private static void encode(MediaCodec codec, byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(1_000_000);
        ByteBuffer in = codec.getInputBuffer(index);
        in.put(data);
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }

    /**
     * Polls for up to 5 s, so a drain that never emits fails with a message instead of hanging the
     * test.
     */
    private static byte[] next(LinkedBlockingQueue<byte[]> frames) throws InterruptedException {
        byte[] frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no encoded frame", frame);
        return frame;
    }

    @Test
    public void drainTagsConfigKeyAndDeltaFramesForTheDecoder() throws Exception {
        // Robolectric's codec passes input straight to output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        H264EncoderSurface encoder = new H264EncoderSurface(640, 480, 1_500_000, 25, f -> {
            frames.add(f);
            return Unit.INSTANCE;
        });
        encoder.start();
        try {
            encode(encoder.codec, new byte[]{0, 0, 0, 1, 0x67}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            encode(encoder.codec, new byte[]{0, 0, 0, 1, 0x65}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            encode(encoder.codec, new byte[]{0, 0, 0, 1, 0x41}, 0);

            // Each output is the input unchanged with a tag byte in front, for example
            // {0,0,0,1,0x67} becomes {1,0,0,0,1,0x67}, so three inputs yield four frames.
            assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0x67}, next(frames));
            // The config goes again right before each keyframe.
            assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0x67}, next(frames));
            assertArrayEquals(new byte[]{2, 0, 0, 0, 1, 0x65}, next(frames));
            assertArrayEquals(new byte[]{3, 0, 0, 0, 1, 0x41}, next(frames));
        } finally {
            encoder.stop();
        }
        // stop() sets the codec field to null, so code that uses the codec after stopping would
        // see null.
        assertEquals(null, encoder.codec);
    }
}
