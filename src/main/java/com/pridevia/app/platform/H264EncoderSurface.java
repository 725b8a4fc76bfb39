/*
 * Turns frames drawn on a Surface into tagged H.264 units on a background thread. start configures
 * an AVC encoder for surface input, returns that Surface and launches runDrainLoop, which polls
 * the codec output while the volatile running flag is set. stop clears the flag, waits briefly for
 * the thread, then stops and releases the codec. The codec-config unit is kept in config so it can
 * go out again ahead of each keyframe, and tagged prepends the one-byte unit type.
 */
package com.pridevia.app.platform;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * H.264 encoder fed through its input Surface. Each encoded unit goes to onFrame as
 * [tag][Annex-B data], with the tags H264Decoder reads: 1 SPS/PPS, 2 I-frame, 3 P-frame. The
 * SPS/PPS are sent again before every I-frame, so a receiver can start at any keyframe.
 */
public final class H264EncoderSurface {
    private static final String TAG = "H264EncoderSurface";

    public final int width;
    public final int height;
    public final int bitrate;
    public final int fps;
    public final Function1<byte[], Unit> onFrame;

    /**
     * Null until start and again after stop; stop swaps it out before releasing it, so a second
     * stop leaves it alone.
     */
    public MediaCodec codec;
    /**
     * Read by the drain thread on every pass; volatile so a stop from another thread is seen
     * within one dequeue timeout.
     */
    public volatile boolean running;
    public Thread drainThread;
    /**
     * Last codec-config unit, written and read on the drain thread.
     */
    public byte[] config;

    public H264EncoderSurface(int width, int height, int bitrate, int fps, Function1<byte[], Unit> onFrame) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.onFrame = onFrame;
    }

    /** Returns the Surface to draw into, or null when the encoder cannot start. */
    public Surface start() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // The surface color format means input comes from createInputSurface, not from queued
            // input buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // The interval is in seconds, so the encoder is asked for a keyframe, and with it the
            // repeated SPS/PPS, about every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only between configure and start, hence this
            // order.
            Surface surface = codec.createInputSurface();
            codec.start();
            // Set before the thread starts; otherwise runDrainLoop could read false and end at
            // once.
            running = true;
            drainThread = new Thread(() -> runDrainLoop(this), "H264EncoderDrain");
            drainThread.start();
            return surface;
        } catch (Exception e) {
            Log.e(TAG, "encoder start failed " + width + "x" + height, e);
            // Releases whatever part of the codec was created before the failure.
            stop();
            return null;
        }
    }

    public void stop() {
        // Cleared first so the loop exits after its current dequeue, which waits at most 10 ms.
        running = false;
        Thread thread = drainThread;
        drainThread = null;
        // Joining the current thread would just wait out the timeout, as when onFrame calls stop
        // from the drain thread.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        MediaCodec c = codec;
        codec = null;
        if (c != null) {
            // Errors from stop are ignored so that release still runs.
            try {
                c.stop();
            } catch (Exception ignored) {
            }
            c.release();
        }
    }

    /** Body of the drain thread: hands each encoded unit to onFrame until stop. */
    public static void runDrainLoop(H264EncoderSurface encoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Taken once; stop nulls the field, but this loop keeps its own reference.
        MediaCodec codec = encoder.codec;
        while (encoder.running) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(info, 10_000);
            } catch (IllegalStateException e) {
                break;
            }
            // Negative results (try again later, format or buffer changes) carry no data.
            if (index < 0) continue;
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // The bytes are copied before releaseOutputBuffer, after which the codec may reuse the
            // buffer; with a null buffer the array stays zero-filled.
            byte[] data = new byte[info.size];
            if (buffer != null) {
                buffer.position(info.offset);
                buffer.get(data, 0, info.size);
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                encoder.config = data;
                encoder.onFrame.invoke(tagged((byte) 1, data));
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                if (encoder.config != null) encoder.onFrame.invoke(tagged((byte) 1, encoder.config));
                encoder.onFrame.invoke(tagged((byte) 2, data));
            } else if (info.size > 0) {
                encoder.onFrame.invoke(tagged((byte) 3, data));
            }
        }
    }

    private static byte[] tagged(byte tag, byte[] data) {
        // Example: a 5-byte unit with tag 3 becomes 6 bytes, the 3 followed by the 5 data bytes.
        byte[] out = new byte[data.length + 1];
        out[0] = tag;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }
}
