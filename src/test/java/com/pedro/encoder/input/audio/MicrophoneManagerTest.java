/*
 * Runs MicrophoneManager against Robolectric's shadow AudioRecord, whose source fills every read
 * with the sample 1000. It checks what reaches the callback: mic PCM mixed with queued music
 * through AudioMixer, a level report, and zeros after mute. The callback copies the first size
 * bytes of each buffer into a queue.
 */
package com.pedro.encoder.input.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneManagerTest {
    @After
    public void clearSource() {
        // Resets the shared shadow source so it does not carry over into other tests.
        ShadowAudioRecord.clearSource();
    }

    private static byte[] pcm(int sample, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i += 2) {
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
        return data;
    }

    @Test
    public void micPcmIsMixedWithMusicAndReportsLevel() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                System.arraycopy(pcm(1000, sizeInBytes), 0, audioData, offsetInBytes, sizeInBytes);
                return sizeInBytes;
            }
        });
        BlockingQueue<byte[]> sent = new ArrayBlockingQueue<>(64);
        BlockingQueue<Float> levels = new ArrayBlockingQueue<>(64);
        MicrophoneManager microphone = new MicrophoneManager((buffer, size) -> sent.offer(java.util.Arrays.copyOf(buffer, size)));
        AudioMixer mixer = new AudioMixer(44100, AudioFormat.CHANNEL_IN_STEREO);
        mixer.setEnabled(true);
        mixer.setMicVolume(0.5f);
        mixer.setMusicVolume(1f);
        // 64 bytes of music is 32 stereo-interleaved samples, all at 2000.
        mixer.feedMusicPcm(pcm(2000, 64));
        microphone.setAudioMixer(mixer);
        microphone.setOnAudioLevelListener(levels::offer);
        microphone.createMicrophone(44100, true);
        microphone.start();
        try {
            byte[] first = sent.poll(5, TimeUnit.SECONDS);
            // 1000 * 0.5 + 2000 * 1.0 while music lasts, then the mic at its volume
            assertEquals(2500, (short) ((first[0] & 0xFF) | (first[1] << 8)));
            // Byte 64 starts sample 32, the first past the music, so it is 1000 * 0.5 = 500.
            assertEquals(500, (short) ((first[64] & 0xFF) | (first[65] << 8)));
            float level = levels.poll(5, TimeUnit.SECONDS);
            assertTrue(String.valueOf(level), level > 0.3f && level < 1f);
            microphone.mute();
            byte[] muted;
            // Buffers mixed before mute may still arrive, so polling goes on until one starts with
            // a zero byte, and its last byte must be zero too.
            do {
                muted = sent.poll(5, TimeUnit.SECONDS);
            } while (muted[0] != 0);
            assertEquals(0, muted[muted.length - 1]);
        } finally {
            microphone.stop();
        }
    }
}
