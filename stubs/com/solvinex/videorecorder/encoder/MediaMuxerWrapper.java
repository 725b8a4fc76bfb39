// Stand-in for the muxer wrapper of the missing renderer module behind VideoEngine: an MP4 MediaMuxer that starts
// once every expected track is added and is finished by the video side (VideoCore) when its recording stops.
package com.solvinex.videorecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MediaMuxerWrapper {
    private final MediaMuxer muxer;
    private int trackCount = 2;
    private int addedTracks;
    private boolean started;
    private boolean stopped;
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);

    public MediaMuxerWrapper(String path) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public synchronized void setTrackCount(int count) {
        trackCount = count;
        maybeStart();
    }

    public synchronized int addTrack(MediaFormat format) {
        if (stopped) return -1;
        int track = muxer.addTrack(format);
        addedTracks++;
        maybeStart();
        return track;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started && !stopped) muxer.writeSampleData(track, data, info);
    }

    /** Finishes the file; samples written afterwards are dropped. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try {
            if (started) muxer.stop();
        } catch (RuntimeException e) {
            Log.w("MediaMuxerWrapper", "stop failed", e);
        }
        muxer.release();
        stoppedLatch.countDown();
    }

    private void maybeStart() {
        if (!started && !stopped && addedTracks >= trackCount) {
            muxer.start();
            started = true;
        }
    }

    public boolean awaitStopped(long timeoutMs) throws InterruptedException {
        return stoppedLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
