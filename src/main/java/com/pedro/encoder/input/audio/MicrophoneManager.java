/*
 * createMicrophone sets the rate and channels that the next start uses. start opens an AudioRecord
 * and runs a capture thread that reads a buffer, then mutes or mixes it in place, reports its
 * level and hands it on. stop ends the loop and releases the record. The mixer, listener, device
 * and mute fields are volatile, so they can change while capture runs.
 */
package com.pedro.encoder.input.audio;

import android.annotation.SuppressLint;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 麦克风采集：读 16-bit PCM，经 AudioMixer 混入背景音乐，交给音频编码器
 */
public class MicrophoneManager {
    private static final String TAG = "MicrophoneManager";

    public interface GetMicrophoneData {
        void inputPCMData(byte[] buffer, int size);
    }

    // 0.0~1.0 的归一化电平，在采集线程回调
    public interface OnAudioLevelListener {
        void onAudioLevel(float level);
    }

    private final GetMicrophoneData getMicrophoneData;
    private volatile AudioMixer audioMixer;
    private volatile OnAudioLevelListener levelListener;
    private volatile AudioDeviceInfo preferredDevice;
    private volatile boolean muted = false;
    private volatile boolean running = false;
    private AudioRecord audioRecord;
    private Thread thread;
    private int sampleRate = 44100;
    private int channel = AudioFormat.CHANNEL_IN_STEREO;

    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    /**
     * Returns the first Bluetooth SCO input, or null when there is none or no manager.
     */
    public static AudioDeviceInfo findBluetoothMic(AudioManager audioManager) {
        if (audioManager == null) return null;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return device;
        }
        return null;
    }

    /**
     * Changes only the next start; a running record keeps its format.
     */
    public void createMicrophone(int sampleRate, boolean isStereo) {
        this.sampleRate = sampleRate;
        this.channel = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    public int getMaxInputSize() {
        // getMinBufferSize returns a negative error code for unsupported formats, so in that case
        // the floor of 4096 bytes applies as well.
        return Math.max(AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT), 4096);
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // A second start while running does nothing.
        if (running) return;
        int size = getMaxInputSize();
        // A preferred device switches the source to VOICE_COMMUNICATION; the record buffer is
        // twice the read size.
        AudioRecord record = new AudioRecord(preferredDevice != null
                ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        if (preferredDevice != null) record.setPreferredDevice(preferredDevice);
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            // A record that failed to initialize cannot start and is released here.
            record.release();
            throw e;
        }
        // The fields are set only after recording starts, so a failed start leaves running false
        // and stop with nothing to release.
        audioRecord = record;
        running = true;
        thread = new Thread(() -> {
            // The same array is passed to every callback and overwritten by the next read.
            byte[] buffer = new byte[size];
            while (running) {
                int read = record.read(buffer, 0, buffer.length);
                // Zero or a negative error code skips the buffer without ending the loop.
                if (read <= 0) continue;
                // The mixer is read once per buffer, so a concurrent setAudioMixer cannot switch
                // it partway through.
                AudioMixer mixer = audioMixer;
                // Muting zeroes only the bytes read and skips the mixer, so mixed-in music is
                // silenced as well.
                if (muted) {
                    java.util.Arrays.fill(buffer, 0, read, (byte) 0);
                } else if (mixer != null) {
                    mixer.mix(buffer, read);
                }
                OnAudioLevelListener listener = levelListener;
                // The level is measured after muting or mixing, so a muted buffer reports 0.
                if (listener != null) listener.onAudioLevel(level(buffer, read));
                getMicrophoneData.inputPCMData(buffer, read);
            }
        }, TAG);
        thread.start();
    }

    // 16-bit LE 的 RMS 换算成 -60dB..0dB 映射到 0..1
    static float level(byte[] pcm, int length) {
        long sum = 0;
        int samples = length / 2;
        // A trailing odd byte is ignored. For example, bytes 0x00 0x40 give 16384, so rms is 0.5,
        // about -6 dB, which maps to about 0.90.
        for (int i = 0; i + 1 < length; i += 2) {
            int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sum += (long) s * s;
        }
        // A buffer shorter than two bytes returns 0 instead of dividing by zero.
        if (samples == 0) return 0f;
        double rms = Math.sqrt((double) sum / samples) / 32768.0;
        // rms is floored at 0.0001 (-80 dB), which the clamp below turns into 0.
        double db = 20 * Math.log10(Math.max(rms, 0.0001));
        return (float) Math.max(0, Math.min(1, (db + 60) / 60));
    }

    public synchronized void stop() {
        // The loop exits after its current read; the join waits at most one second.
        running = false;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            try {
                // stop() can throw on a record in a bad state; release still runs after it.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e.getMessage());
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void setAudioMixer(AudioMixer audioMixer) {
        this.audioMixer = audioMixer;
    }

    public void setOnAudioLevelListener(OnAudioLevelListener listener) {
        this.levelListener = listener;
    }

    public void setPreferredInputDevice(AudioDeviceInfo device) {
        this.preferredDevice = device;
        AudioRecord record = audioRecord;
        // A running record switches device at once, but its source type stays as chosen at start.
        if (record != null) record.setPreferredDevice(device);
    }

    public void mute() {
        muted = true;
    }

    public void unMute() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }
}
