/*
 * Mixes queued music PCM into microphone buffers in place, as 16-bit little-endian samples,
 * weighting each source by its volume and clamping to the 16-bit range. One thread feeds chunks
 * into a concurrent queue through feedMusicPcm. mix, which is synchronized with setEnabled, pulls
 * chunks and keeps a partly used chunk in currentChunk/currentOffset across calls. When mixing is
 * disabled, music volume is zero or music runs out, only the mic volume is applied. Buffer length
 * never changes.
 */
package com.pedro.encoder.input.audio;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 混合外部音频源(如音乐播放器PCM)到麦克风录音数据中
 */
public class AudioMixer {
    private static final String TAG = "AudioMixer";

    private final int sampleRate;
    private final int channels;
    /**
     * Every loop steps by this size and reads the low byte first.
     */
    private final int bytesPerSample = 2; // 16-bit

    // enabled=true时混入音乐，仅混音不改变数据长度
    private volatile boolean enabled = false;
    private volatile float micVolume = 0.8f;
    private volatile float musicVolume = 0.5f;

    // 音乐 PCM 队列
    private final ConcurrentLinkedQueue<byte[]> musicQueue = new ConcurrentLinkedQueue<>();

    // 内部混合缓冲区
    public static final int BUFFER_SIZE = 4096;
    /**
     * Holds a partly consumed chunk between calls. For example, with a 4096-byte chunk and a
     * 1000-byte mic buffer, the offset is 1000 after one call, and the next call resumes there.
     */
    private byte[] currentChunk = null;
    private int currentOffset = 0;

    private final int frameSize;

    public AudioMixer(int sampleRate, int channelConfig) {
        this.sampleRate = sampleRate;
        // The channel count is only reported through getChannels. Mixing pairs samples by byte
        // position, whatever the channel layout.
        this.channels = (channelConfig == android.media.AudioFormat.CHANNEL_IN_STEREO
                || channelConfig == android.media.AudioFormat.CHANNEL_IN_STEREO)
                ? 2 : 1;
        this.frameSize = BUFFER_SIZE;
    }

    /**
     * 投喂音乐 PCM 数据
     */
    public void feedMusicPcm(byte[] pcmData) {
        // Chunks fed while disabled are dropped, so no backlog builds up before mixing is enabled.
        if (!enabled) return;
        // 控制队列大小，避免积压
        while (musicQueue.size() > 10) {
            musicQueue.poll();
        }
        musicQueue.offer(pcmData);
    }

    /**
     * 对麦克风 PCM 数据进行混音处理
     *
     * @param micData    麦克风 PCM 数据
     * @param length     数据长度
     * @return 混音后的数据
     */
    public synchronized byte[] mix(byte[] micData, int length) {
        // Fast path: the buffer is only scaled by mic volume, in place.
        if (!enabled || musicVolume <= 0) {
            scaleMic(micData, 0, length);
            return micData;
        }

        // 16-bit PCM 混音：麦克风 + 音乐
        // 按 2 字节对齐处理
        int pos = 0;
        while (pos < length - 1) {
            // 确保当前 chunk 足够
            if (currentChunk == null || currentOffset >= currentChunk.length - 1) {
                currentChunk = musicQueue.poll();
                currentOffset = 0;
                if (currentChunk == null) { // 没有音乐数据，直接返回
                    // With no music left, the rest of the buffer from pos onward gets only mic
                    // scaling.
                    scaleMic(micData, pos, length);
                    return micData;
                }
            }

            // 一次处理多个样本
            int remaining = Math.min(currentChunk.length - currentOffset, length - pos);
            // 确保按 2 字节对齐
            remaining = (remaining / bytesPerSample) * bytesPerSample;
            if (remaining <= 0) return micData;

            for (int i = 0; i < remaining - 1; i += bytesPerSample) {
                // 16-bit signed, little endian
                short micSample = (short) ((micData[pos + i] & 0xFF) | (micData[pos + i + 1] << 8));
                short musicSample = (short) ((currentChunk[currentOffset + i] & 0xFF) | (currentChunk[currentOffset + i + 1] << 8));

                // Example: mic 20000×0.8 plus music 30000×0.5 gives 31000, which is in range. Both
                // at 32767 with volume 1 give 65534, clamped to 32767.
                int mixed = (int) (micSample * micVolume + musicSample * musicVolume);
                if (mixed > 32767) mixed = 32767;
                if (mixed < -32768) mixed = -32768;

                micData[pos + i] = (byte) (mixed & 0xFF);
                micData[pos + i + 1] = (byte) ((mixed >> 8) & 0xFF);
            }

            currentOffset += remaining;
            pos += remaining;
        }

        return micData;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Drops queued and partial music, so mixing after re-enabling starts from freshly fed
        // data.
        if (!enabled) {
            musicQueue.clear();
            currentChunk = null;
            currentOffset = 0;
        }
    }

    public void setMicVolume(float volume) {
        // Clamped to [0, 1], for example 1.5 becomes 1.
        this.micVolume = Math.max(0f, Math.min(1f, volume));
    }

    public void setMusicVolume(float volume) {
        this.musicVolume = Math.max(0f, Math.min(1f, volume));
    }

    /**
     * Needs no clamping, because a volume of at most 1 never raises a sample's magnitude. It
     * covers whole samples from `from` up to length.
     */
    private void scaleMic(byte[] data, int from, int length) {
        float volume = micVolume;
        for (int i = from; i < length - 1; i += bytesPerSample) {
            short sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            int scaled = (int) (sample * volume);
            data[i] = (byte) (scaled & 0xFF);
            data[i + 1] = (byte) ((scaled >> 8) & 0xFF);
        }
    }

    public int getChannels() { return channels; }
    public int getSampleRate() { return sampleRate; }
}
