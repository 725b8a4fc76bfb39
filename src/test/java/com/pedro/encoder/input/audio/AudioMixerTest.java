/*
 * Checks AudioMixer on 16-bit little-endian PCM built by pcm and read back by sample. Each mic
 * sample is scaled by the mic volume and added to the queued music sample scaled by the music
 * volume, clipped to 16 bits, and written into the mic buffer. Music fed while disabled, or queued
 * before a disable, is dropped.
 */
package com.pedro.encoder.input.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.AudioFormat;
import org.junit.Test;

/** Mixing music PCM into microphone PCM. */
public class AudioMixerTest {

    private static byte[] pcm(int... samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    private static int sample(byte[] data, int index) {
        // The low byte is masked to stay unsigned while the high byte keeps its sign, and the
        // short cast makes 0x8000 read as -32768.
        return (short) ((data[2 * index] & 0xFF) | (data[2 * index + 1] << 8));
    }

    @Test
    public void mixesByVolumeAndClips() {
        AudioMixer mixer = new AudioMixer(44100, AudioFormat.CHANNEL_IN_STEREO);
        assertEquals(2, mixer.getChannels());
        mixer.setEnabled(true);
        mixer.setMicVolume(0.8f);
        mixer.setMusicVolume(0.5f);
        mixer.feedMusicPcm(pcm(30000, -1000, 30000, -30000));
        byte[] mic = pcm(20000, 1000, 30000, -30000);
        assertSame(mic, mixer.mix(mic, mic.length));
        // 20000 * 0.8 + 30000 * 0.5 = 31000, and 1000 * 0.8 - 1000 * 0.5 = 300.
        assertEquals(31000, sample(mic, 0));
        assertEquals(300, sample(mic, 1));

        mixer.setMicVolume(1f);
        mixer.setMusicVolume(2f);
        mixer.feedMusicPcm(pcm(30000, -30000));
        byte[] loud = pcm(20000, -20000, 7);
        mixer.mix(loud, loud.length);
        // 20000 + 2 * 30000 clips to 32767 and the negative pair to -32768. The third mic sample
        // has no music left, so it stays 7.
        assertEquals(32767, sample(loud, 0));
        assertEquals(-32768, sample(loud, 1));
        assertEquals(7, sample(loud, 2));
    }

    @Test
    public void disabledMixerLeavesMicAndDropsMusic() {
        AudioMixer mixer = new AudioMixer(44100, AudioFormat.CHANNEL_IN_MONO);
        assertEquals(1, mixer.getChannels());
        mixer.feedMusicPcm(pcm(1000));
        mixer.setEnabled(true);
        byte[] mic = pcm(5);
        mixer.mix(mic, mic.length);
        // 5 becomes 4 at the default mic volume with nothing added, so the 1000 fed while disabled
        // never reached the queue.
        assertArrayEquals(pcm(4), mic);

        mixer.setMicVolume(1f);
        mixer.setMusicVolume(1f);
        mixer.feedMusicPcm(pcm(1, 2, 3, 4));
        byte[] first = pcm(0);
        mixer.mix(first, first.length);
        assertEquals(1, sample(first, 0));
        mixer.setEnabled(false);
        mixer.setEnabled(true);
        byte[] after = pcm(0);
        mixer.mix(after, after.length);
        // Disabling discarded the queued 2, 3 and 4, so this mix adds nothing.
        assertEquals(0, sample(after, 0));

        for (int i = 0; i < 15; i++) mixer.feedMusicPcm(pcm(i));
        byte[] drain = pcm(new int[11]);
        mixer.mix(drain, drain.length);
        // Fifteen music samples, 0 to 14, were fed, but eleven come out starting at 4, so the four
        // oldest were dropped.
        assertEquals(4, sample(drain, 0));
        assertEquals(14, sample(drain, 10));
    }
}
