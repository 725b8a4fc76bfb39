// Stand-in for the audio encoder of the missing renderer module behind VideoEngine: encodes queued 16-bit PCM to
// AAC and writes it to the muxer's audio track.
package com.solvinex.videorecorder.core.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.solvinex.videorecorder.encoder.MediaMuxerWrapper;
import com.solvinex.videorecorder.model.MediaMakerConfig;
import com.solvinex.videorecorder.model.RecordConfig;

import java.nio.ByteBuffer;

public class AudioCore {
    private final MediaMakerConfig config;
    private MediaCodec encoder;
    private MediaMuxerWrapper muxer;
    private int track = -1;
    private long presentationUs;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public AudioCore(MediaMakerConfig config) {
        this.config = config;
    }

    public synchronized boolean prepare(RecordConfig recordConfig) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    config.mediacodecAACSampleRate, config.mediacodecAACChannelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.mediacodecAACBitRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, config.mediacodecAACMaxInputSize);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            return true;
        } catch (Exception e) {
            Log.e("AudioCore", "prepare failed", e);
            return false;
        }
    }

    public synchronized void startRecording(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    public synchronized void queueAudio(byte[] pcm) {
        if (encoder == null) return;
        int index = encoder.dequeueInputBuffer(10_000);
        if (index >= 0) {
            ByteBuffer in = encoder.getInputBuffer(index);
            int size = Math.min(pcm.length, in.remaining());
            in.put(pcm, 0, size);
            encoder.queueInputBuffer(index, 0, size, presentationUs, 0);
            int bytesPerSecond = config.mediacodecAACSampleRate * config.mediacodecAACChannelCount * 2;
            presentationUs += size * 1_000_000L / Math.max(1, bytesPerSecond);
        }
        drain();
    }

    private void drain() {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxer != null) track = muxer.addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (muxer != null && track >= 0 && !config && info.size > 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }

    public synchronized void stop() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (RuntimeException e) {
                Log.w("AudioCore", "stop failed", e);
            }
        }
        muxer = null;
    }

    public synchronized void destroy() {
        if (encoder != null) encoder.release();
        encoder = null;
    }
}
