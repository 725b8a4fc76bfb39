/*
 * Both tracks share one millisecond clock, started by the first timestamped buffer of either track
 * and reset, together with the audio-header flag, on each start. Video tag bodies go out through
 * writeData, and audio ones, the one-time AudioSpecificConfig included, through writeMetadata. At
 * 44100 Hz stereo that config is 2<<11 | 4<<7 | 2<<3 = 0x1210, and a rate outside the table falls
 * back to index 4.
 */
package com.pedro.rtplibrary.rtmp;

import android.content.Context;
import android.media.MediaCodec;

import com.pedro.encoder.input.audio.MicrophoneManager;
import com.pedro.rtplibrary.base.Display2Base;
import com.pedro.rtsp.rtsp.Rtsp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import app.rtmp.RtmpListener;
import app.rtmp.stream.StreamTargetImpl;

/**
 * Stand-in for the app's RTMP display of pedro's rtplibrary 1.x (JitPack only): wraps the encoders' H.264
 * and AAC output in FLV tag bodies and publishes them with the project's RTMP publisher.
 */
public class RtmpDisplay2 extends Display2Base {
    private final StreamTargetImpl target;
    private int sampleRate = 44100;
    private boolean isStereo = true;
    private boolean audioHeaderSent;
    private long baseUs = -1;

    public RtmpDisplay2(Context context, RtmpListener listener) {
        super(context);
        target = new StreamTargetImpl(listener);
    }

    public MicrophoneManager getMicrophoneManager() {
        return microphoneManager;
    }

    @Override
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        boolean portrait = rotation == 90 || rotation == 270;
        target.x = portrait ? height : width;
        target.y = portrait ? width : height;
        return super.prepareVideo(width, height, fps, bitrate, rotation, dpi);
    }

    @Override
    protected void prepareAudioRtp(boolean isStereo, int sampleRate) {
        this.isStereo = isStereo;
        this.sampleRate = sampleRate;
    }

    @Override
    protected void startStreamRtp(String url) {
        baseUs = -1;
        audioHeaderSent = false;
        target.hasFeature(url);
    }

    @Override
    protected void stopStreamRtp() {
        target.close();
    }

    @Override
    public void setAuthorization(String user, String password) {
        target.appId = user;
        target.appData = password;
    }

    private synchronized int timestamp(long presentationTimeUs) {
        if (baseUs < 0) baseUs = presentationTimeUs;
        return (int) Math.max(0, (presentationTimeUs - baseUs) / 1000);
    }

    /** AVC sequence header: FLV video tag body holding the AVCDecoderConfigurationRecord. */
    @Override
    protected void onSPSandPPSRtp(ByteBuffer sps, ByteBuffer pps) {
        byte[] s = Rtsp.stripStartCode(sps);
        byte[] p = Rtsp.stripStartCode(pps);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x17);
        body.write(0);
        body.write(0);
        body.write(0);
        body.write(0);
        body.write(1);
        body.write(s[1]);
        body.write(s[2]);
        body.write(s[3]);
        body.write(0xFF);
        body.write(0xE1);
        body.write(s.length >> 8);
        body.write(s.length);
        body.write(s, 0, s.length);
        body.write(1);
        body.write(p.length >> 8);
        body.write(p.length);
        body.write(p, 0, p.length);
        target.writeData(body.size(), 0, body.toByteArray());
    }

    /** One access unit as an FLV AVC NALU body: each NAL unit behind its 4-byte length. */
    @Override
    protected void getH264DataRtp(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] frame = new byte[buffer.remaining()];
        buffer.duplicate().get(frame);
        ByteArrayOutputStream nalus = new ByteArrayOutputStream();
        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        int start = -1;
        for (int i = 0; i <= frame.length; i++) {
            boolean startCode = i + 2 < frame.length && frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1;
            if (startCode || i == frame.length) {
                int end = startCode && i > 0 && frame[i - 1] == 0 ? i - 1 : i;
                if (start < 0 && i == frame.length) start = 0;
                if (start >= 0 && end > start) {
                    int type = frame[start] & 0x1F;
                    key |= type == 5;
                    if (type != 7 && type != 8 && type != 9) {
                        int length = end - start;
                        nalus.write(length >>> 24);
                        nalus.write(length >>> 16);
                        nalus.write(length >>> 8);
                        nalus.write(length);
                        nalus.write(frame, start, length);
                    }
                }
                if (startCode) {
                    start = i + 3;
                    i += 2;
                }
            }
        }
        byte[] body = new byte[5 + nalus.size()];
        body[0] = (byte) (key ? 0x17 : 0x27);
        body[1] = 1;
        System.arraycopy(nalus.toByteArray(), 0, body, 5, nalus.size());
        target.writeData(body.length, timestamp(info.presentationTimeUs), body);
    }

    /** AAC as FLV audio tag bodies: the AudioSpecificConfig first, then raw frames. */
    @Override
    protected void getAacDataRtp(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int ts = timestamp(info.presentationTimeUs);
        if (!audioHeaderSent) {
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
            int index = 4;
            for (int i = 0; i < rates.length; i++) {
                if (rates[i] == sampleRate) index = i;
            }
            int config = 2 << 11 | index << 7 | (isStereo ? 2 : 1) << 3;
            target.writeMetadata(4, ts, new byte[]{(byte) 0xAF, 0, (byte) (config >> 8), (byte) config});
            audioHeaderSent = true;
        }
        byte[] body = new byte[2 + buffer.remaining()];
        body[0] = (byte) 0xAF;
        body[1] = 1;
        buffer.duplicate().get(body, 2, body.length - 2);
        target.writeMetadata(body.length, ts, body);
    }
}
