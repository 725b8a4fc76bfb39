/*
 * Each started encoder gets its own output thread, which loops until stopStream clears the shared
 * streaming flag. The flag is set before the subclass start hook runs and before the encoders
 * start. A failed start calls stopStream before rethrowing, so the stop hook also runs when the
 * start hook never did. Microphone PCM comes in through inputPCMData and is dropped whenever no
 * encoder input buffer frees within 10 ms.
 */
package com.pedro.rtplibrary.base;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.pedro.encoder.input.audio.MicrophoneManager;
import com.pedro.encoder.utils.CodecUtil;

import java.nio.ByteBuffer;

/**
 * Stand-in for pedro's rtplibrary 1.x display base (JitPack only), as the app's callers use it: an H.264
 * encoder fed from the input Surface that startStream hands out, an AAC encoder fed from MicrophoneManager,
 * and the encoded output handed to the subclass hooks.
 */
public abstract class Display2Base implements MicrophoneManager.GetMicrophoneData {
    private static final String TAG = "Display2Base";

    protected final Context context;
    protected MicrophoneManager microphoneManager;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private CodecUtil.Force videoForce = CodecUtil.Force.FIRST_COMPATIBLE_FOUND;
    private CodecUtil.Force audioForce = CodecUtil.Force.FIRST_COMPATIBLE_FOUND;
    private volatile boolean streaming;

    public Display2Base(Context context) {
        this.context = context;
        this.microphoneManager = new MicrophoneManager(this);
    }

    protected abstract void getAacDataRtp(ByteBuffer buffer, MediaCodec.BufferInfo info);

    protected abstract void getH264DataRtp(ByteBuffer buffer, MediaCodec.BufferInfo info);

    protected abstract void onSPSandPPSRtp(ByteBuffer sps, ByteBuffer pps);

    protected abstract void prepareAudioRtp(boolean isStereo, int sampleRate);

    protected abstract void startStreamRtp(String url);

    protected abstract void stopStreamRtp();

    public abstract void setAuthorization(String user, String password);

    /**
     * Always returns true and ignores dpi, unlike the library, whose prepareVideo reports whether
     * the video encoder could be prepared.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        boolean portrait = rotation == 90 || rotation == 270;
        videoFormat = MediaFormat.createVideoFormat("video/avc", portrait ? height : width, portrait ? width : height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        return true;
    }

    /**
     * Ignores echoCanceler and noiseSuppressor and always returns true; the library hands both
     * flags to the microphone and returns whether the audio encoder prepared.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        microphoneManager.createMicrophone(sampleRate, isStereo);
        audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, isStereo ? 2 : 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, microphoneManager.getMaxInputSize());
        prepareAudioRtp(isStereo, sampleRate);
        return true;
    }

    public void setForce(CodecUtil.Force videoForce, CodecUtil.Force audioForce) {
        this.videoForce = videoForce;
        this.audioForce = audioForce;
    }

    /** Starts both encoders and the stream; the returned Surface is the video encoder's input. */
    public Surface startStream(String url) {
        if (videoFormat == null) throw new IllegalStateException("prepareVideo first");
        try {
            videoEncoder = CodecUtil.createEncoder("video/avc", videoForce);
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = videoEncoder.createInputSurface();
            if (audioFormat != null) {
                audioEncoder = CodecUtil.createEncoder("audio/mp4a-latm", audioForce);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            streaming = true;
            startStreamRtp(url);
            videoEncoder.start();
            drain(videoEncoder, true);
            if (audioEncoder != null) {
                audioEncoder.start();
                drain(audioEncoder, false);
                microphoneManager.start();
            }
            return surface;
        } catch (java.io.IOException | RuntimeException e) {
            stopStream();
            throw new IllegalStateException("stream start: " + e.getMessage(), e);
        }
    }

    private void drain(MediaCodec codec, boolean video) {
        new Thread(() -> {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (streaming) {
                    int index = codec.dequeueOutputBuffer(info, 10_000);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && video) {
                        MediaFormat format = codec.getOutputFormat();
                        // An encoder that names no SPS/PPS (a software pass-through) sends no sequence header.
                        if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
                            onSPSandPPSRtp(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
                        }
                    } else if (index >= 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && buffer != null) {
                            buffer.position(info.offset).limit(info.offset + info.size);
                            if (video) getH264DataRtp(buffer, info); else getAacDataRtp(buffer, info);
                        }
                        codec.releaseOutputBuffer(index, false);
                    }
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "encoder stopped: " + e.getMessage());
            }
        }, video ? "VideoEncoder" : "AudioEncoder").start();
    }

    @Override
    public void inputPCMData(byte[] buffer, int size) {
        MediaCodec codec = audioEncoder;
        if (codec == null || !streaming) return;
        try {
            int index = codec.dequeueInputBuffer(10_000);
            if (index < 0) return;
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(buffer, 0, Math.min(size, input.remaining()));
            codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000, 0);
        } catch (IllegalStateException e) {
            Log.w(TAG, "audio input: " + e.getMessage());
        }
    }

    public void stopStream() {
        streaming = false;
        microphoneManager.stop();
        stopStreamRtp();
        videoEncoder = release(videoEncoder);
        audioEncoder = release(audioEncoder);
    }

    private static MediaCodec release(MediaCodec codec) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            codec.release();
        }
        return null;
    }

    public void setVideoBitrateOnFly(int bitrate) {
        MediaCodec codec = videoEncoder;
        if (codec == null) return;
        Bundle bundle = new Bundle();
        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        codec.setParameters(bundle);
    }

    public void disableAudio() {
        microphoneManager.mute();
    }

    public void enableAudio() {
        microphoneManager.unMute();
    }

    public boolean isAudioMuted() {
        return microphoneManager.isMuted();
    }

    public boolean isStreaming() {
        return streaming;
    }
}
